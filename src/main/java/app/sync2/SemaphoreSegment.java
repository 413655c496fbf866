/*
 * Stores one atomically updated slot per cell in a fixed-size array. r() reports that size to the
 * superclass, and s() cancels a cell by overwriting its slot with a shared marker before calling
 * t().
 */
package app.sync2;

import V2.C_2;
import V2.z_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

import w2.i_2;

public final class SemaphoreSegment extends z_2 {
    /**
     * Its length and r() both come from segmentSize(), so any index given to s must stay below
     * that value.
     */
    public final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreKt.segmentSize());

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    // Количество ячеек в сегменте.
    @Override
    public int r() {
        return SemaphoreKt.segmentSize();
    }

    // Помечает ячейку как отмененную.
    @Override
    public void s(int index, Throwable cause, i_2 context) {
        C_2 cancelledMarker = SemaphoreKt.cancelledMarker();
        // Overwrites the slot unconditionally, replacing whatever value it held.
        getSlots().set(index, cancelledMarker);
        t();
    }

    @Override
    public String toString() {
        String id =  String.valueOf(c);
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + "]";
    }

    public final AtomicReferenceArray getSlots() {
        return slots;
    }
}
