// Stand-in of the host (Minecraft 1.21.1): shows the toasts, up to five at once down the top right corner, the rest queued.
package net.minecraft.client.gui.components.toasts;

import host.Host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

public class ToastComponent {
    private static final int SLOTS = 5;
    private static final int SLOT_HEIGHT = 32;

    private final Minecraft minecraft;
    private final List<Shown> visible = new ArrayList<>();
    private final Deque<Toast> queued = new ArrayDeque<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    /** Queues the toast and logs "[toast] " with the texts it draws, joined by " / ". */
    public void addToast(Toast toast) {
        queued.addLast(toast);
        GuiGraphics probe = new GuiGraphics(minecraft, new MultiBufferSource.BufferSource(true, line -> { }));
        toast.render(probe, this, 0L);
        Host.log("[toast] " + String.join(" / ", probe.drawnTexts()));
    }

    /** Draws the shown toasts, moves queued ones into free slots and drops those that say HIDE. */
    public void render(GuiGraphics graphics) {
        long now = Util.getMillis();
        while (!queued.isEmpty()) {
            int slot = freeSlot(slotsOf(queued.peekFirst()));
            if (slot < 0) {
                break;
            }
            visible.add(new Shown(queued.pollFirst(), now, slot));
        }
        Iterator<Shown> it = visible.iterator();
        while (it.hasNext()) {
            Shown shown = it.next();
            graphics.pose().pushPose();
            graphics.pose().translate((float) (graphics.guiWidth() - shown.toast.width()), shown.slot * SLOT_HEIGHT,
                    800.0F);
            Toast.Visibility visibility = shown.toast.render(graphics, this, now - shown.since);
            graphics.pose().popPose();
            if (visibility == Toast.Visibility.HIDE) {
                it.remove();
            }
        }
    }

    /** Slots a toast takes: its height in 32 px rows, one to five. */
    private static int slotsOf(Toast toast) {
        return Math.max(1, Math.min(SLOTS, (toast.height() + SLOT_HEIGHT - 1) / SLOT_HEIGHT));
    }

    /** The first slot with size free slots from it, or -1. */
    private int freeSlot(int size) {
        boolean[] used = new boolean[SLOTS];
        for (Shown shown : visible) {
            for (int i = shown.slot; i < Math.min(SLOTS, shown.slot + slotsOf(shown.toast)); i++) {
                used[i] = true;
            }
        }
        for (int start = 0; start + size <= SLOTS; start++) {
            boolean free = true;
            for (int i = start; i < start + size; i++) {
                free &= !used[i];
            }
            if (free) {
                return start;
            }
        }
        return -1;
    }

    private record Shown(Toast toast, long since, int slot) {
    }
}
