package dev.obsaren.gui.widget;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/** A slider over whole numbers from min to max in steps of step, labelled by {@code label}. */
public class IntSlider extends AbstractSliderButton {
    private final int min;
    private final int max;
    private final int step;
    private final IntFunction<Component> label;
    private final IntConsumer onChange;
    private int current;

    public IntSlider(int x, int y, int width, int height, int min, int max, int step, int value,
                     IntFunction<Component> label, IntConsumer onChange) {
        super(x, y, width, height, label.apply(value), (double) (value - min) / (max - min));
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.onChange = onChange;
        this.current = value;
    }

    /** The slider position snapped to the nearest step. */
    private int snapped() {
        int steps = (int) Math.round(value * (max - min) / step);
        return Math.max(min, Math.min(max, min + steps * step));
    }

    @Override
    protected void updateMessage() {
        setMessage(label.apply(snapped()));
    }

    @Override
    protected void applyValue() {
        int snapped = snapped();
        // Positions between two steps give the same number, which is reported once.
        if (snapped != current) {
            current = snapped;
            onChange.accept(snapped);
        }
    }
}
