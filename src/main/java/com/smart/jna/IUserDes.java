/*
 * JNA binding that loads two native libraries into constants of the same interface, so either
 * instance offers every declared method and each call is resolved in the library that instance
 * came from.
 */
package com.smart.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface IUserDes extends Library {

    //接口实例
    //载入动态库时的前缀libxxxx.so与libxxxx.dll，系统会自动识别加载，声明时不用添加
    IUserDes iUserDes = (IUserDes) Native.loadLibrary("Smart_Arith", IUserDes.class);
    /**
     * JNA resolves a function only when it is called, so a method this library lacks fails at call
     * time rather than at load.
     */
    IUserDes Smart_Des = (IUserDes) Native.loadLibrary("SmartDes", IUserDes.class);

    void  SetSysmeter(byte[] Smartmeter);

    int calc_crc16(int crcval, byte []buffer,byte[] crctype);

    void Cal_MAK(byte []data, byte []key,int datalen,byte[] type,byte[] mac);

    void Cal_SeekKey(byte []data, byte []key,byte[] vectors);

    void TriDes(byte []data, byte []key,byte[] mac,int COUNT);

    void V22_CalKey(int Algortcount,byte []datainput,byte[] datain);

    void TripleMACVB(byte []databuffer, byte []Sourcedata,int sizeofdata,byte[] mac,byte[] TRND);
}
