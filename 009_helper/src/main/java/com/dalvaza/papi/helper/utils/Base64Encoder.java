package com.dalvaza.papi.helper.utils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base64 of a text in the given charset, on one line (as HTTP headers need it).
 */
public class Base64Encoder
{
    public static String encode(String text, String charset) throws UnsupportedEncodingException
    {
        // The basic encoder adds no line breaks. An unknown charset name throws before anything is
        // encoded.
        return Base64.getEncoder().encodeToString(text.getBytes(charset));
    }
}
