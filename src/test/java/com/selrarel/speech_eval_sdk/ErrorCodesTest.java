/*
 * Checks how ErrorCode messages follow the i18n setting, and that errors compare by code.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodesTest {
    private final SpeechEval.Params params = new SpeechEval.Params();

    /**
     * getMsg takes no Params yet follows setI18n, so the language is shared state; resetting it to
     * en keeps later tests in English.
     */
    @After
    public void english() {
        params.setI18n("en");
    }

    @Test
    public void chineseKeepsTheMessageAndEnglishUsesItsOwnText() {
        params.setI18n("zh");
        assertEquals("签名错误", new ErrorCodes.ErrorCode("11011", "签名错误").getMsg());
        // newError trims the detail and appends it after a colon.
        assertEquals("参数错误:looseness", ErrorCodes.newError(new ErrorCodes.ErrorCode("23122", "参数错误"), " looseness ").getMsg());

        params.setI18n("en");
        assertEquals("Signature error", new ErrorCodes.ErrorCode("11011", "签名错误").getMsg());
        // In English a known code uses its own text and, for this one, drops the detail; an
        // unknown code keeps the message it was given.
        assertEquals("Signature error", ErrorCodes.newError(ErrorCodes.errTokenSignature, "5s").getMsg());
        assertEquals("kept", new ErrorCodes.ErrorCode("99999", "kept").getMsg());
        assertEquals("{\"code\":\"99999\",\"msg\":\"kept:mode\"}", ErrorCodes.newErrorString(new ErrorCodes.ErrorCode("99999", "kept"), " mode "));
    }

    @Test
    public void errorsAreEqualByCode() {
        assertEquals(ErrorCodes.errOfflineParam, ErrorCodes.newError(ErrorCodes.errOfflineParam, "mode"));
        // Equality looks only at the code, so two differently named errors with one code are
        // equal.
        assertEquals(ErrorCodes.errOfflineRefTextContent, ErrorCodes.errInternalTextEmpty);
        assertTrue(!ErrorCodes.success.equals(ErrorCodes.newError(0, "success")));
    }
}
