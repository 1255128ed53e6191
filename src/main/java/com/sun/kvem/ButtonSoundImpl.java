package com.sun.kvem;

import java.util.Properties;

/**
 * The sounds of a skin button: the sound file that the properties give under NAME.sound.EVENT
 * (or sound.EVENT for every button), EVENT being "press" or "release", played without waiting.
 */
public class ButtonSoundImpl {
    private final String name;
    private final Properties properties;

    public ButtonSoundImpl(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public void play(String event) {
        String file = properties.getProperty(name + ".sound." + event, properties.getProperty("sound." + event));
        if (file != null) {
            new SoundFile(file).playAsynch();
        }
    }
}
