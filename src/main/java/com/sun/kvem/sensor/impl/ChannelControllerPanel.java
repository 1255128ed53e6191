/*
 * A Swing panel that lets the user view and edit one channel's value with a slider and a text
 * field side by side, followed by the unit label. The constructor only lays out the components;
 * bind must then be called on the event dispatch thread to size the slider from the channel's
 * first measurement range and to tie both controls to the channel's value property. Decimal values
 * are shown on the integer slider by shifting the decimal point by a common scale, and
 * PropertyTranslate applies that shift in both directions. unbind detaches both bindings.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.beansbinding.Binding;
import com.sun.kvem.beansbinding.Property;
import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.beansbinding.PropertyWrapper;
import com.sun.kvem.beansbinding.adapters.JSliderAdapter;
import com.sun.kvem.sensor.api.DataType;
import com.sun.kvem.sensor.api.MeasurementRange;
import com.sun.kvem.sensor.model.ChannelModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

class ChannelControllerPanel extends JPanel {

    JPanel captionPanel = new JPanel();
    JLabel channelNameLabel = new JLabel();
    JSlider valueSlider = new JSlider(JSlider.HORIZONTAL);
    /**
     * The text field is built on this formatter, so the format and the bounds that bind sets on it
     * later take effect in that field.
     */
    NumberFormatter valueNumberFormatter = new NumberFormatter();
    JFormattedTextField valueTextField = new JFormattedTextField(valueNumberFormatter);
    JLabel channelUnitLabel = new JLabel();
    /**
     * Created by bind and set back to null by unbind, so it is non-null only while the panel is
     * bound.
     */
    private Binding<BigDecimal, Integer> valueSliderBinding;
    private Binding<BigDecimal, BigDecimal> valueTextFieldBinding;

    /**
     * Creates a new instance of ChannelControllerPanel
     */
    public ChannelControllerPanel() {
        // Makes committed text parse to BigDecimal, which is the type the text field binding
        // exchanges with the channel value property.
        valueNumberFormatter.setValueClass(BigDecimal.class);

        setLayout(new BorderLayout());
        captionPanel.setLayout(new GridBagLayout());
        // Set up the slider.
        valueSlider.setPaintLabels(true);
        valueSlider.setPaintTicks(true);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        // The weights 8, 1 and 0 give the slider most of the extra width and the text field a
        // little, and keep the unit label at its preferred size.
        c.weightx = 8;
        captionPanel.add(valueSlider, c);

        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        captionPanel.add(valueTextField, c);

        c.gridx = 2;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.0;
        captionPanel.add(channelUnitLabel, c);

        add(captionPanel, BorderLayout.NORTH);
    }

    /**
     * Must run on the event dispatch thread. Rebuilding the slider range, labels and formatter
     * bounds from the channel each time lets the same panel be bound again after unbind.
     */
    public void bind(final ChannelModel channel) {
        assert SwingUtilities.isEventDispatchThread();

        captionPanel.setBorder(BorderFactory.createTitledBorder(channel.getName()));
        channelNameLabel.setText(channel.getName());
        channelUnitLabel.setText(channel.getUnit());

        // Only the first range is read, so the channel must have at least one.
        MeasurementRange measurementRange =
                channel.getMeasurementRanges()[0];

        // Find maximal scale.
        List<Integer> numbers = new ArrayList<Integer>(4);
        numbers.add(measurementRange.getLargest().scale());
        numbers.add(measurementRange.getSmallest().scale());
        numbers.add(measurementRange.getResolution().scale());
        numbers.add(channel.getBigDecimalValue().scale());
        // Takes the largest decimal scale among the bounds, the resolution and the current value,
        // so all of them become whole numbers once shifted. Example: largest 10.5, smallest 0,
        // resolution 0.25 and value 3.1 have scales 1, 0, 2 and 1, so scale is 2.
        int scale = Collections.max(numbers);

        // With scale 2, 10.5 becomes 1050 and 3.1 becomes 310; intValue drops any digits still
        // left after the point.
        int valueMax = measurementRange.getLargest().movePointRight(scale).intValue();
        int valueMin = measurementRange.getSmallest().movePointRight(scale).intValue();
        int valueRes = measurementRange.getResolution().movePointRight(scale).intValue();
        int value = channel.getBigDecimalValue().movePointRight(scale).intValue();

        // Sets value, extent 0, minimum and maximum in one call on the slider model, with
        // valueIsAdjusting false.
        valueSlider.getModel().setRangeProperties(value, 0, valueMin, valueMax, false);
        // The step puts about ten labels across the range and is at least 1. Example: min 0 and
        // max 1050 give step 105, with labels at 0, 105 and so on up to 1050, shown as 0.00, 1.05
        // and so on.
        valueSlider.setLabelTable(new LabelHashTable(valueMin, valueMax, Math.max(1, (valueMax - valueMin) / 10), scale));
        if (channel.getDataType() == DataType.INTEGER) {
            valueNumberFormatter.setFormat(DecimalFormat.getIntegerInstance());
        } else {
            valueNumberFormatter.setFormat(DecimalFormat.getNumberInstance());
        }
        // Limits typed values to the same range the slider covers.
        valueNumberFormatter.setMinimum(measurementRange.getSmallest());
        valueNumberFormatter.setMaximum(measurementRange.getLargest());

        PropertyAdapter<BigDecimal> channelValueProperty = channel.getValueProperty();

        final Property<BigDecimal> valueSliderIntProperty;

        // Integer channels drive the slider straight from the value property without shifting the
        // decimal point; other types go through PropertyTranslate.
        if (channel.getDataType() == DataType.INTEGER) {
            valueSliderIntProperty = channelValueProperty;
        } else {
            valueSliderIntProperty =
                    new PropertyTranslate(scale, channelValueProperty);
        }

        // Both bindings share the channel value property, so a change made in one control reaches
        // the other through the channel.
        valueSliderBinding = new Binding(
                Binding.UpdateStrategy.READ_WRITE,
                valueSliderIntProperty,
                new PropertyWrapper(
                new JSliderAdapter(valueSlider, "value"),
                "value"));

        valueTextFieldBinding = new Binding<BigDecimal, BigDecimal>(
                Binding.UpdateStrategy.READ_WRITE,
                channelValueProperty,
                new PropertyWrapper<BigDecimal>(
                valueTextField, "value"));

        valueSliderBinding.bind();
        valueTextFieldBinding.bind();

        // Pins the text field to its preferred size as measured once the bindings are in place, so
        // the layout does not resize it as the text changes.
        valueTextField.setMinimumSize(valueTextField.getPreferredSize());
        valueTextField.setMaximumSize(valueTextField.getPreferredSize());
    }

    /**
     * Expects bind to have run first; it releases both bindings so the controls stop tracking the
     * channel.
     */
    public void unbind() {
        assert SwingUtilities.isEventDispatchThread();

        valueSliderBinding.unbind();
        valueTextFieldBinding.unbind();

        valueSliderBinding = null;
        valueTextFieldBinding = null;
    }

    /**
     * Maps slider positions to labels showing the matching decimal value, stepping from min and
     * including max only when the step lands on it.
     */
    private class LabelHashTable extends Hashtable {

        LabelHashTable(int min, int max, int step, int scale) {
            for (int i = min; i <= max; i += step) {
                put(new Integer(i), new JLabel(new BigDecimal(i).movePointLeft(scale).toString()));
            }
        }
    }

    /**
     * Presents the channel value as a scaled integer for the slider. With scale 2, a value of 3.1
     * reads as 310, and writing 315 stores 3.15.
     */
    private class PropertyTranslate implements Property<BigDecimal> {

        private final int scale;
        private final PropertyAdapter<BigDecimal> channelValueProperty;

        public PropertyTranslate(
                int scale,
                PropertyAdapter<BigDecimal> channelValueProperty) {
            this.scale = scale;
            this.channelValueProperty = channelValueProperty;
        }

        public BigDecimal getValue() {
            return channelValueProperty.getValue().movePointRight(scale);
        }

        public void setValue(BigDecimal integer) {
            channelValueProperty.setValue(integer.movePointLeft(scale));
        }

        public Class<?> getWriteType() {
            return channelValueProperty.getWriteType();
        }

        public void addValueChangeListener(PropertyChangeListener listener) {
            // Each call wraps the listener in a new ListenerTranslate. Removal still works because
            // the wrappers compare equal by the listener they hold.
            channelValueProperty.addValueChangeListener(new ListenerTranslate(listener));
        }

        public void removeValueChangeListener(PropertyChangeListener listener) {
            channelValueProperty.removeValueChangeListener(new ListenerTranslate(listener));
        }

        class ListenerTranslate implements PropertyChangeListener {

            private PropertyChangeListener listener;

            public ListenerTranslate(PropertyChangeListener listener) {
                this.listener = listener;
            }

            /**
             * Re-issues the event with this property as its source and both values shifted by the
             * scale, so the slider sees the same integers that getValue returns. Both values must
             * be BigDecimal.
             */
            public void propertyChange(PropertyChangeEvent event) {
                listener.propertyChange(new PropertyChangeEvent(
                        PropertyTranslate.this,
                        event.getPropertyName(),
                        ((BigDecimal) event.getOldValue()).movePointRight(scale),
                        ((BigDecimal) event.getNewValue()).movePointRight(scale)));
            }

            /**
             * Equality and hash code follow the wrapped listener alone, which lets
             * removeValueChangeListener find the wrapper that was added.
             */
            @Override
            public boolean equals(Object other) {
                return other instanceof ListenerTranslate
                        && ((ListenerTranslate) other).listener.equals(listener);
            }

            @Override
            public int hashCode() {
                return listener.hashCode();
            }
        }
    }
}
