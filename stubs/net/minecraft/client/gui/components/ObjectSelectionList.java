// Stand-in for Minecraft's net.minecraft.client.gui.components.ObjectSelectionList: rows of equal height, one selectable.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    /** Space between the list's top edge and its first row. */
    private static final int TOP_PADDING = 4;

    protected final Minecraft minecraft;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return x + width / 2 - getRowWidth() / 2;
    }

    public int getRowTop(int index) {
        return y + TOP_PADDING + index * itemHeight;
    }

    /** Rows that fit inside the list's bounds; the rest are not drawn or clicked. */
    public int visibleRows() {
        // This list cannot scroll, so rows past its height are never reached, unlike Minecraft's
        // list, which scrolls to them.
        return Math.min(entries.size(), Math.max(0, (height - TOP_PADDING) / itemHeight));
    }

    protected void clearEntries() {
        entries.clear();
        selected = null;
    }

    protected int addEntry(E entry) {
        entry.list = this;
        entries.add(entry);
        return entries.size() - 1;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public E getSelected() {
        return selected;
    }

    public List<E> children() {
        return Collections.unmodifiableList(entries);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only entry content is drawn; Minecraft's list also draws the selection highlight and a
        // scrollbar.
        for (int i = 0; i < visibleRows(); i++) {
            E entry = entries.get(i);
            entry.place(getRowLeft(), getRowTop(i), getRowWidth());
            boolean hovered = mouseX >= getRowLeft() && mouseX < getRowLeft() + getRowWidth()
                    && mouseY >= getRowTop(i) && mouseY < getRowTop(i) + itemHeight;
            entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
        }
    }

    /** A click goes to the row under the pointer. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        for (int i = 0; i < visibleRows(); i++) {
            if (event.x() >= getRowLeft() && event.x() < getRowLeft() + getRowWidth()
                    && event.y() >= getRowTop(i) && event.y() < getRowTop(i) + itemHeight) {
                E entry = entries.get(i);
                entry.place(getRowLeft(), getRowTop(i), getRowWidth());
                return entry.mouseClicked(event, doubleClick);
            }
        }
        return false;
    }

    public abstract static class Entry<E extends Entry<E>> {
        ObjectSelectionList<E> list;
        int left;
        int top;
        int rowWidth;

        void place(int left, int top, int rowWidth) {
            this.left = left;
            this.top = top;
            this.rowWidth = rowWidth;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick);

        /** Selects the row. */
        @SuppressWarnings("unchecked")
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            list.setSelected((E) this);
            return true;
        }

        public abstract Component getNarration();

        public int getContentX() {
            return left;
        }

        public int getContentY() {
            return top;
        }

        public int getContentRight() {
            return left + rowWidth;
        }
    }
}
