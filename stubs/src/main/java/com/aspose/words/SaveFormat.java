// Stand-in for the com.aspose.words library (not served): the formats a Document is saved in.
package com.aspose.words;

public final class SaveFormat {
    public static final int DOC = 10;
    public static final int DOCX = 20;

    private SaveFormat() {
    }
}
