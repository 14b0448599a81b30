/*
 * A plain mutable holder for one label, one text and five HeaderParameterFile references, with no
 * validation or copying. The fields are public, so callers can assign them directly or through the
 * setters, and both reach the same field.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;

// Holds a label, a text and the header parameter files
public final class TerminalSession
{
    /**
     * getLabel is private, so outside code reads the label through this public field.
     */
    public String label;

    public HeaderParameterFile firstHeader;
    public HeaderParameterFile secondHeader;
    public HeaderParameterFile thirdHeader;
    public HeaderParameterFile fourthHeader;
    public String text;
    public HeaderParameterFile fifthHeader;

    private String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }



    public HeaderParameterFile getFirstHeader() {
        return this.firstHeader;
    }

    public void setFirstHeader(HeaderParameterFile firstHeader) {
        this.firstHeader = firstHeader;
    }

    public HeaderParameterFile getSecondHeader() {
        return this.secondHeader;
    }

    public void setSecondHeader(HeaderParameterFile secondHeader) {
        this.secondHeader = secondHeader;
    }

    public HeaderParameterFile getThirdHeader() {
        return this.thirdHeader;
    }

    public void setThirdHeader(HeaderParameterFile thirdHeader) {
        this.thirdHeader = thirdHeader;
    }

    public HeaderParameterFile getFourthHeader() {
        return this.fourthHeader;
    }

    public void setFourthHeader(HeaderParameterFile fourthHeader) {
        this.fourthHeader = fourthHeader;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public HeaderParameterFile getFifthHeader() {
        return this.fifthHeader;
    }

    public void setFifthHeader(HeaderParameterFile fifthHeader) {
        this.fifthHeader = fifthHeader;
    }


}
