package com.aspose.words;

/** Stand-in for Aspose.Words' Font (see Document): the font DocumentBuilder writes in. */
public class Font {

    double size = 12;
    boolean bold;
    String name;

    public void setSize(double size) {
        this.size = size;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setName(String name) {
        this.name = name;
    }
}
