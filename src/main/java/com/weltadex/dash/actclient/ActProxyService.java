/*
 * Derives a stable device code from an Android id and a product code by SHA-1 hashing, keeping no
 * state between calls.
 */
package com.weltadex.dash.actclient;

import java.security.MessageDigest;

/**
 * Identity of this device towards the ACT services.
 */
public class ActProxyService
{
    /**
     * A stable id for the device and product, shaped like "AFV-1234-5678-910": the product code,
     * then 4, 4 and 3 upper-case hex digits of a SHA-1 digest of both inputs.
     */
    public static String getCodecId(String androidId, String productCode)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The hashed text is productCode:androidId in UTF-8, so the same pair always gives the
            // same code and a change in either input changes it.
            byte[] hash = digest.digest((productCode + ":" + androidId).getBytes("UTF-8"));

            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
            {
                // Each byte becomes two upper-case hex digits, 40 in all. Only digits 0–3, 4–7 and
                // 8–10 are used.
                hex.append(String.format("%02X", b));
            }
            return productCode + "-" + hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 11);
        }
        catch (Exception e)
        {
            // Java platforms must provide SHA-1 and UTF-8.
            throw new IllegalStateException("SHA-1 not available", e);
        }
    }
}
