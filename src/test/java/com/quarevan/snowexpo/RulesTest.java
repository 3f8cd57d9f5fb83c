package com.quarevan.snowexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarevan.snowexpo.utils.AESUtils;
import com.quarevan.snowexpo.utils.BtnClickUtils;
import com.quarevan.snowexpo.utils.ValidateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class RulesTest extends AppTest {
    @Test
    public void phoneIsAnElevenDigitMainlandMobileNumber() {
        assertTrue(ValidateUtils.isPhone("13812345678"));
        assertTrue(ValidateUtils.isPhone("19912345678"));
        assertFalse(ValidateUtils.isPhone("12812345678"));
        assertFalse(ValidateUtils.isPhone("1381234567"));
        assertFalse(ValidateUtils.isPhone("138123456789"));
        assertFalse(ValidateUtils.isPhone("1381234567a"));
        assertFalse(ValidateUtils.isPhone(null));
    }

    @Test
    public void emailNeedsANameAndADottedDomain() {
        assertTrue(ValidateUtils.isEmail("li.ming@mail.example.com"));
        assertFalse(ValidateUtils.isEmail("li.ming@localhost"));
        assertFalse(ValidateUtils.isEmail("@mail.example.com"));
        assertFalse(ValidateUtils.isEmail("li ming@mail.example.com"));
        assertTrue(ValidateUtils.isEmpty("  "));
        assertFalse(ValidateUtils.isEmpty(" a "));
    }

    @Test
    public void aesEncryptsWithEcbPkcs5AsLowercaseHex() throws Exception {
        // openssl enc -aes-128-ecb -K 30313233343536373839616263646566 of "1" and of "12"
        assertEquals("12a4eb697e52b516f81624235b32fdd2", AESUtils.encrypt("0123456789abcdef", "1"));
        assertEquals("8b5fe807a26006af9d7a252a074c06d6", AESUtils.encrypt("0123456789abcdef", "12"));
    }

    @Test
    public void aSecondClickWithinHalfASecondIsADoubleClick() {
        assertFalse(BtnClickUtils.isFastDoubleClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        assertTrue(BtnClickUtils.isFastDoubleClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(BtnClickUtils.isFastDoubleClick());
    }
}
