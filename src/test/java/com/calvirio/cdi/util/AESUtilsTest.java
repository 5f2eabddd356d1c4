/*
 * Checks that AESUtils.decrypt turns the stored ciphertext back into its plain password, returns
 * empty and null input unchanged, and throws IllegalArgumentException for text that is not
 * ciphertext.
 */
package com.calvirio.cdi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AESUtilsTest {

    @Test
    void decryptsCiphertextAndLeavesEmptyAlone() {
        assertEquals("admin123", AESUtils.decrypt("5jcu63MZ0I5O4Nkht6BSOQ=="));
        // Empty and null are passed straight through rather than being decrypted or rejected.
        assertEquals("", AESUtils.decrypt(""));
        assertNull(AESUtils.decrypt(null));
    }

    @Test
    void rejectsTextThatIsNoCiphertext() {
        // Both the plain password and a short string that is not ciphertext must be rejected, not
        // returned as they are.
        assertThrows(IllegalArgumentException.class, () -> AESUtils.decrypt("admin123"));
        assertThrows(IllegalArgumentException.class, () -> AESUtils.decrypt("YWJj"));
    }
}
