// Stand-in for html-builder 1.0.0's com.jrummyapps.android.util.HtmlBuilder (not served by the
// registry): builds HTML text for Html.fromHtml from font runs, tags and plain text.
package com.jrummyapps.android.util;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    public HtmlBuilder() {
    }

    public Font font() {
        return new Font(this);
    }

    /** Opens an underline element; Html.fromHtml ends one left open at the end of the text. */
    public HtmlBuilder u() {
        html.append("<u>");
        return this;
    }

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public static class Font {
        private final HtmlBuilder builder;
        private String color;
        private String text;

        public Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            this.color = String.format("#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            this.text = text;
            return this;
        }

        /** Writes the font element into the builder and returns the builder. */
        public HtmlBuilder close() {
            builder.html.append("<font");
            if (color != null) {
                builder.html.append(" color=\"").append(color).append('"');
            }
            builder.html.append('>');
            if (text != null) {
                builder.html.append(text);
            }
            builder.html.append("</font>");
            return builder;
        }
    }
}
