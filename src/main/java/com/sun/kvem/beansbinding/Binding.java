/*
 * Keeps a target property equal to a source property by converting the source value with
 * Converter.defaultConvert into the target's write type and setting it; with READ_WRITE, target
 * changes flow back to the source the same way. bind copies once and then attaches the listeners,
 * and unbind detaches both. A shared updating flag stops the change fired by a set from echoing
 * back.
 */
package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps a target property at the value of a source property (and, reading and writing, the
 * source at the target's), converting between their types.
 */
public class Binding<S, T> {

    /**
     * Whether the target only follows the source, or each follows the other.
     */
    public enum UpdateStrategy { READ, READ_WRITE }

    private final UpdateStrategy strategy;
    private final Property<S> source;
    private final Property<T> target;
    private boolean updating;

    private final PropertyChangeListener sourceListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            copy(source, target);
        }
    };

    private final PropertyChangeListener targetListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            copy(target, source);
        }
    };

    public Binding(UpdateStrategy strategy, Property<S> source, Property<T> target) {
        this.strategy = strategy;
        this.source = source;
        this.target = target;
    }

    public void bind() {
        copy(source, target);
        source.addValueChangeListener(sourceListener);
        if (strategy == UpdateStrategy.READ_WRITE) {
            target.addValueChangeListener(targetListener);
        }
    }

    public void unbind() {
        source.removeValueChangeListener(sourceListener);
        // For READ the target listener was never added; both shown Property classes then do
        // nothing.
        target.removeValueChangeListener(targetListener);
    }

    @SuppressWarnings("unchecked")
    private synchronized <A, B> void copy(Property<A> from, Property<B> to) {
        // The flag is set while a copy runs, so the change event that to.setValue fires re-enters
        // on the same thread and returns here instead of copying back.
        if (updating) {
            return;
        }
        updating = true;
        try {
            Object value = Converter.defaultConvert(from.getValue(), to.getWriteType());
            // Null results are never written, and equal values are skipped, so an unchanged value
            // fires no further event.
            if (value != null && !value.equals(to.getValue())) {
                to.setValue((B) value);
            }
        } finally {
            updating = false;
        }
    }
}
