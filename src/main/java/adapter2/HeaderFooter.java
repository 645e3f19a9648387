package adapter2;

/**
 * Which end of the list a row sits at: the header rows before the items or the footer rows after.
 */
public enum HeaderFooter {
    HEADER, FOOTER
}
