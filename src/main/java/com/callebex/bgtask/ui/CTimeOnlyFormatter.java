/*
 * Formatter for an 8-character HH:mm:ss time field that edits in overwrite mode. install selects
 * the whole text. EditDocumentFilter turns typing into one-character replacements that leave the
 * colon positions in separatorOffsets untouched, and turns deletions into zeros, so the text keeps
 * its length. SeparatorNavigationFilter steps the caret over the colons with the arrow keys.
 * stringToValue checks a time by putting today's date in front of it and parsing strictly, and
 * with valueToString it maps the empty value to and from 00:00:00, with the value kept as a String
 * throughout.
 */
package com.callebex.bgtask.ui;

import com.callebex.bgtask.comm.utils.DateHelper;
import com.callebex.np.gui.control.CFormatterbase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JFormattedTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

public class CTimeOnlyFormatter extends CFormatterbase {
    /**
     * Shared static pattern; stringToValue clones it before changing leniency and zone, and
     * CTimeOnlyTextField reads it directly for whole date-time strings.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    JFormattedTextField formattedField = null;
    /**
     * When false, stringToValue returns any text unchecked.
     */
    private boolean checkText = true;

    public CTimeOnlyFormatter() {
    }

    public CTimeOnlyFormatter(boolean ischeckText) {
        this.checkText = ischeckText;
    }

    @Override
    public void install(JFormattedTextField ftf) {
        formattedField = ftf;
        super.install(ftf);
        String txt = ftf.getText();

        // Putting the dot at the end and then moving it to 0 selects the whole text with the caret
        // at 0, so the first keystroke overwrites the hour.
        ftf.getCaret().setDot(txt.length());
        ftf.getCaret().moveDot(0);

    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        if (!checkText)
            return text;
        // Text starting with 00:00:00 is the empty value; valueToString shows a null or empty
        // value as 00:00:00, so the two convert back and forth.
        if (text.startsWith("00:00:00")) {
            return "";
        }
        try {
            // Only the time is typed, so the first space-separated piece of DateHelper's current
            // date string is put in front to match the full pattern.
            String dates[] = DateHelper.getDateString().split(" ");
            String datetime = dates[0] + " " + text;
            SimpleDateFormat strictFormat = (SimpleDateFormat) dateFormat.clone();
            // Non-lenient parsing rejects out-of-range fields such as 25:00:00 or 12:61:00 instead
            // of rolling them over.
            strictFormat.setLenient(false);
            strictFormat.setTimeZone(TimeZone.getTimeZone("GMT")); //夏令时跳过的钟点也是有效时间
            strictFormat.parse(datetime);
        } catch (ParseException e) {
            // Any parse failure is reported at position 0 with a message asking for HH:MM:SS
            // input; on success the parsed Date is dropped and the original text is the value.
            throw new ParseException("请输入的时间格式有误，请按HH:MM:SS格式输入时间", 0);
        }
        return text;
    }

    public String valueToString(Object value) throws ParseException {
        // A value that is not a String fails the cast with ClassCastException.
        if (value == null || ((String) value).length() == 0) {
            return "00:00:00";
        }
        return (String) value;
    }

    @Override
    protected DocumentFilter getDocumentFilter() {
        return new EditDocumentFilter();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected NavigationFilter getNavigationFilter() {
        return new SeparatorNavigationFilter();
    }

    /**
     * Offsets 2 and 5 are the colons in HH:mm:ss; both filters check against them.
     */
    int[] separatorOffsets = {2, 5};

    class EditDocumentFilter extends DocumentFilter {
        /**
         * {@inheritDoc}
         */
        @Override
        public void remove(FilterBypass fb, int offset, int length)
                throws BadLocationException {
            if (!canedit)
                return;
            AbstractDocument doc = (AbstractDocument) fb.getDocument();
            // Deletion never shortens the text: removing length 2 at offset 0 turns 12:34:56 into
            // 00:34:56, and colons inside the range are kept.
            for (int i = offset; i < offset + length; i++) {
                String s = doc.getText(i, 1);
                if (!s.equals(":")) {
                    super.replace(fb, i, 1, "0", null);
                }
            }
            // The caret goes back to the start of the cleared range so the next digit overwrites
            // it.
            formattedField.getCaret().setDot(offset);
        }

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            if (!canedit)
                return;
            super.insertString(fb, offset, string, attr);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void replace(FilterBypass fb, int offset, int length,
                            String text, AttributeSet attrs) throws BadLocationException {
            if (!canedit)
                return;
            // Each typed character overwrites one character at offset+counter, and the length
            // argument is not used. A character landing on a colon position is dropped, not
            // shifted: typing 123 at offset 1 writes 1 at 1, drops 2, and writes 3 at 3.
            for (int counter = 0; counter < text.length(); counter++) {
                if (!isSeparator(offset + counter)) {
                    char c = text.charAt(counter);
                    StringBuffer sb = new StringBuffer();
                    sb.append(c);
                    super.replace(fb, offset + counter, 1, sb.toString(), attrs);
                }
            }
        }

        boolean isSeparator(int offset) {
            for (int i = 0; i < separatorOffsets.length; i++) {
                if (offset == separatorOffsets[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * NavigationFilter used to prevent selection of the separator characters
     * in the text.
     */
    class SeparatorNavigationFilter extends NavigationFilter {


        /**
         * {@inheritDoc}
         */
        @Override
        public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
            // setDot and moveDot pass through unchanged, so mouse or programmatic selection can
            // still include colons; only the arrow navigation below skips them.
            fb.setDot(dot, bias);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
            fb.moveDot(dot, bias);
        }

        /**
         * {@inheritDoc}
         */
        public int getNextVisualPositionFrom(JTextComponent text, int pos,
                                             Position.Bias bias, int direction, Position.Bias[] biasRet)
                throws BadLocationException {
            int offset = super.getNextVisualPositionFrom(text, pos, bias,
                    direction, biasRet);
            // 3 is SwingConstants.EAST. Moving right from 1, super returns 2, a colon, so 3 is
            // returned; at the end of the text the caret stays. Every other direction counts as
            // leftward: from 3, super returns 2 and 1 is returned, and at 0 the caret stays.
            if (3 == direction) {
                if (pos >= text.getText().length()) {
                    return pos;
                }
                return skipSeparator(offset, 1);
            } else if (pos == 0) {
                return pos;
            }
            return skipSeparator(offset, -1);
        }

        /**
         * Moves one step past a separator in the given direction; one step is enough because the
         * separators are not next to each other.
         */
        int skipSeparator(int offset, int direction) {
            for (int i = 0; i < separatorOffsets.length; i++) {
                if (separatorOffsets[i] == offset) {
                    return offset + direction;
                }
            }
            return offset;
        }
    }
}
