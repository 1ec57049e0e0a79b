/*
 * Read-only holder for a charge item's type name and item name; with no setters or constructor,
 * the fields are filled from outside by field name.
 */
package com.smart.nativepage.charge_fee;

/**
 * 费用项：类别名称与项目名称（服务端JSON字段itemTypeName、itemName）
 */
public class ChargeItemBean {
    private String itemTypeName;
    private String itemName;

    public String getItemTypeName() {
        return itemTypeName;
    }

    public String getItemName() {
        return itemName;
    }
}
