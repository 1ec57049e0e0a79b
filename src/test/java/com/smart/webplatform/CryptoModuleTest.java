/*
 * Checks the page's crypto module through ok and err callbacks that collect results into the
 * script array out. Each ciphertext is compared with SmartCrypto called directly with the same
 * algorithm number, key and text, trimmed; decryption is chained in the encrypt callback so both
 * results land in order.
 */
package com.smart.webplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.smart.encrypt.SmartCrypto;
import com.smart.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's crypto module, reached as the page reaches it: the page-side script's prompt. */
@RunWith(RobolectricTestRunner.class)
public class CryptoModuleTest {
    private Page page;

    @Before
    public void openPage() {
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "key_url", "http://127.0.0.1:8080/app/");
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        page.finishLoading();
        page.run("var out = []; function ok(r) { out.push(r); } function err(e) { out.push('error ' + JSON.stringify(e)); }");
    }

    @Test
    public void pageEncryptsThroughTheModuleAndGetsTheCiphertext() throws Exception {
        page.run("crypto.encrypt(JSON.stringify({dataString: '卡号 0012', keyString: 'k3y-2019', algorithmNum: 1}), ok, err)");
        assertEquals(new SmartCrypto().encrypt(1, "k3y-2019", "卡号 0012").trim(), page.run("out[0]"));
    }

    @Test
    public void encryptThenDecryptGivesTheTextBackWithTheDefaultKeyAndRefusesMissingData() throws Exception {
        // The decrypt runs inside the encrypt callback, so out[0] is the ciphertext and out[1] the
        // text; no keyString is passed, and the comparison shows key 98761234 was used.
        page.run("crypto.encrypt('{\"dataString\":\"hello 世界\",\"algorithmNum\":4}', function(c) {"
                + " out.push(c); crypto.decrypt(JSON.stringify({dataString: c, algorithmNum: 4}), ok, err); }, err)");
        assertEquals(new SmartCrypto().encrypt(4, "98761234", "hello 世界").trim(), page.run("out[0]"));
        assertEquals("hello 世界", page.run("out[1]"));

        page.run("crypto.decrypt(JSON.stringify({dataString: out[0], keyString: 'other', algorithmNum: 4}), ok, err)");
        assertNotEquals("hello 世界", page.run("out[2]"));

        // Without dataString the encrypt call ends in err with resultCode 0001.
        page.run("crypto.encrypt('{\"algorithmNum\":1}', ok, err)");
        assertEquals("error {\"resultCode\":\"0001\",\"resultMessage\":\"data str is empty \"}", page.run("out[3]"));
    }
}
