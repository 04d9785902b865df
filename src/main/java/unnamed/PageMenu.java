/*
 * Shows wrapped text from a TextSource inside a rectangle and scrolls it by line or by page. show
 * or setListener stores the source and calls relayout, which wraps the text into items and works
 * out how many lines fit; scrollUp and scrollDown move the 1-based topLine within those lines, and
 * paint draws the visible lines plus optional up and down arrows. show must run before the other
 * methods because it sets the owner and the source they use.
 */
package unnamed;

import java.io.IOException;

public class PageMenu
{
    private TextSource listener;
    /**
     * Wrapped-line data filled by TextLayout.wrap; items[0] is the line count, within 150 entries.
     */
    private short[] items;
    private Screen owner;
    private Sprite upArrow;
    private Sprite downArrow;
    public Rect contentBounds;
    public Rect viewBounds;
    /**
     * 1-based index of the first visible line.
     */
    private int topLine;
    private int visibleCount;
    private int arrowX;
    private short itemHeight;
    private boolean scrollByLine;

    public final void show(Screen owner, TextSource listener, Rect contentBounds,
                           int style) throws IOException
    {
        show(owner, listener, contentBounds, null, null, style);
    }

    public final void show(Screen owner, TextSource listener, Rect contentBounds, Sprite upArrow,
                           Sprite downArrow, int style) throws IOException
    {
        this.listener = listener;
        this.owner = owner;
        this.contentBounds.copyFrom(contentBounds);
        this.viewBounds.copyFrom(this.contentBounds);

        topLine = 1;
        if ((upArrow != null) && (downArrow != null))
        {
            this.upArrow = upArrow;
            this.downArrow = downArrow;
            // The arrow column sits flush with the right edge of the content area.
            arrowX = this.contentBounds.x + this.contentBounds.width
                     - this.upArrow.getWidth();
        }
        else
        {
            this.upArrow = null;
            this.downArrow = null;
        }
        relayout();

        // Either style bit 0x20 or 0x40 makes scrolling move one line instead of a full page.
        if ((style & 0x60) != 0)
        {
            scrollByLine = true;
        }
        else
        {
            scrollByLine = false;
        }
    }

    public final void setListener(TextSource listener) throws IOException
    {
        this.listener = listener;
        topLine = 1;
        relayout();
    }

    public final void scrollDown() throws IOException
    {
        if (topLine + visibleCount < items[0] + 1)
        {
            if (scrollByLine)
            {
                topLine++;
            }
            else
            {
                topLine += visibleCount;
            }
            if (topLine + visibleCount > items[0] + 1)
            {
                topLine = items[0] - visibleCount + 1;
            }
        }
    }

    public final void scrollUp() throws IOException
    {
        if (topLine > 1)
        {
            if (scrollByLine)
            {
                topLine--;
            }
            else
            {
                topLine -= visibleCount;
            }
            if (topLine < 1)
            {
                topLine = 1;
            }
        }
    }

    public final void layoutItems(int width)
    {
        TextLayout.wrap(listener, items, width, itemHeight);
    }

    public final void relayout()
    {
        owner.prepare();
        viewBounds.copyFrom(contentBounds);
        // Leaves 2 px of padding on each side, plus the arrow column and a 4 px gap when arrows
        // are present.
        int width = viewBounds.width - 4;
        if (upArrow != null)
        {
            width -= upArrow.getWidth() + 4;
        }
        layoutItems(width);

        // items[0] holds the number of lines
        visibleCount = (viewBounds.height - 4) / TextLayout.getLineHeight();
        if (visibleCount > items[0])
        {
            visibleCount = items[0];
        }

        // Example: height 100 with 12 px lines fits 8 lines; with only 5 lines the view shrinks to
        // 5*12+4 = 64.
        int viewHeight = visibleCount * TextLayout.getLineHeight() + 4;
        if (viewBounds.height > viewHeight)
        {
            viewBounds.height = viewHeight;
        }
    }

    public final void paint(Surface g)
    {
        owner.prepare();
        int xOffset = viewBounds.x + 2 + g.originX;
        int yOffset = viewBounds.y + 2 + g.originY;
        TextLayout.drawLines(listener, items, topLine, visibleCount, xOffset,
                                      yOffset, 0);

        // The up arrow shows only when scrolled off the top, the down arrow only while lines
        // remain below the view.
        if ((topLine != 1) && (upArrow != null))
        {
            upArrow.draw(g, arrowX, viewBounds.y);
        }
        if ((topLine + visibleCount <= items[0]) && (downArrow != null))
        {
            downArrow.draw(g, arrowX, viewBounds.y + viewBounds.height
                                              - downArrow.getHeight() - 1);
        }
    }

    public PageMenu(GameModule module)
    {
        this.contentBounds = new Rect();
        this.viewBounds = new Rect();
        items = new short[150];
        itemHeight = 124;
    }

}
