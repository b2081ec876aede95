package com.basewin.print;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import paper.Paper;

import print.PrintParams;

/**
 * Stand-in for the Basewin print library's rasteriser (and its data-collection hook c(), a
 * no-op here). Text and bitmaps become 1-bit rows of 48 bytes (384 dots), as the SP prints them.
 * Text formats 0/1/2 are 16/24/32 dots high, 10/11/12 the same in bold (others: 24); font types
 * 0/1/2 are sans, serif and monospace; align 0/1/2 left, centre, right; linespace blank rows follow.
 */
public class DataCollecter {

    public static void c() {
    }

    public static byte[] collectText(String text, PrintParams params) {
        int format = params.getFormat();
        int size = format % 10 == 0 ? 16 : format % 10 == 2 ? 32 : 24;
        Typeface family = params.getFontType() == 1 ? Typeface.SERIF
                : params.getFontType() == 2 ? Typeface.MONOSPACE : Typeface.SANS_SERIF;
        Typeface face = Typeface.create(family, format >= 10 ? Typeface.BOLD : Typeface.NORMAL);
        return Paper.rows(Paper.text(text, size, face, params.getAlign(), params.getLinespace()));
    }

    public static byte[] collectBitmap(Bitmap bitmap, PrintParams params) {
        return Paper.rows(Paper.image(bitmap, params.getAlign()));
    }
}
