package unnamed;

import java.io.IOException;

public class PageMenu
{
    private TextSource listener;
    private short[] items;
    private Screen owner;
    private Sprite header;
    private Sprite footer;
    public Rect contentBounds;
    public Rect viewBounds;
    private int selectedIndex;
    private int visibleCount;
    private int headerOffset;
    private short itemHeight;
    private boolean fastScroll;

    public final void show(Screen owner, TextSource listener, Rect contentBounds,
                           int style) throws IOException
    {
        show(owner, listener, contentBounds, null, null, style);
    }

    public final void show(Screen owner, TextSource listener, Rect contentBounds, Sprite header,
                           Sprite footer, int style) throws IOException
    {
        this.listener = listener;
        this.owner = owner;
        this.contentBounds.copyFrom(contentBounds);
        this.viewBounds.copyFrom(this.contentBounds);

        selectedIndex = 1;
        if ((header != null) && (footer != null))
        {
            this.header = header;
            this.footer = footer;
            headerOffset = this.contentBounds.x + this.contentBounds.width
                           - this.header.getWidth();
        }
        else
        {
            this.header = null;
            this.footer = null;
        }
        relayout();

        if ((style & 0x60) != 0)
        {
            fastScroll = true;
        }
        else
        {
            fastScroll = false;
        }
    }

    public final void setListener(TextSource listener) throws IOException
    {
        this.listener = listener;
        selectedIndex = 1;
        relayout();
    }

    public final void scrollDown() throws IOException
    {
        if (selectedIndex + visibleCount < items[0] + 1)
        {
            if (fastScroll)
            {
                selectedIndex++;
            }
            else
            {
                selectedIndex += visibleCount;
            }
            if (selectedIndex + visibleCount > items[0] + 1)
            {
                selectedIndex = items[0] - visibleCount + 1;
            }
        }
    }

    public final void scrollUp() throws IOException
    {
        if (selectedIndex > 1)
        {
            if (fastScroll)
            {
                selectedIndex--;
            }
            else
            {
                selectedIndex -= visibleCount;
            }
            if (selectedIndex < 1)
            {
                selectedIndex = 1;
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
        int height = viewBounds.width - 4;
        if (header != null)
        {
            height -= header.getWidth() + 4;
        }
        layoutItems(height);

        // items[0] holds the number of lines
        visibleCount = (viewBounds.height - 4) / TextLayout.getLineHeight();
        if (visibleCount > items[0])
        {
            visibleCount = items[0];
        }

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
        TextLayout.drawLines(listener, items, selectedIndex, visibleCount, xOffset,
                                      yOffset, 0);

        if ((selectedIndex != 1) && (header != null))
        {
            header.draw(g, headerOffset, viewBounds.y);
        }
        if ((selectedIndex + visibleCount <= items[0]) && (footer != null))
        {
            footer.draw(g, headerOffset, viewBounds.y + viewBounds.height
                                              - footer.getHeight() - 1);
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
