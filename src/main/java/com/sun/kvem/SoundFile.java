package com.sun.kvem;

import com.sun.kvem.environment.DevicePropertyManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;

import org.apache.log4j.Logger;

/*
 * Plays a sampled sound (through a Clip) or a MIDI file (through a
 * Sequencer). Playback blocks until the sound has finished; completion
 * is detected by polling.
 */

public class SoundFile {
    private static final Logger LOGGER
        = Logger.getLogger(SoundFile.class);

    /**
     * Holds first the loaded stream, then a Clip or Sequencer. It is null when loading fails. play
     * returns false unless it ends up a Clip or Sequencer.
     */
    private Object thisSound;
    private volatile boolean midiEOM;
    /**
     * Static, so shared by all instances. After one unavailable-line failure, later failures are
     * not logged until some sound opens a line.
     */
    private static boolean audioLineAvailable = true;

    public SoundFile(
        final String name)
    {
        final URL fileURL = DevicePropertyManager.getResource(
            Device.getProperties(), name);

        try {
            // if the file is a Sound file
            this.thisSound = AudioSystem.getAudioInputStream(fileURL);
            LOGGER.debug("Sound: Loaded sampled file " + fileURL.toExternalForm());
        } catch (final IOException e1) {
            LOGGER.warn("Sound " + fileURL.toExternalForm() + " does not exist");
            this.thisSound = getDefaultSound();
            return;
        } catch (final Exception e2) {  // catches unmatched AIS + other type errs
            try {
                // is the file midi or loading bufferstream ok?
                final InputStream is = fileURL.openStream();
                this.thisSound = new BufferedInputStream(is, 1024);
                LOGGER.debug("Sound: [" + e2 + "] loaded BufferedInputStream file");
            } catch (final Exception f2) {
                LOGGER.warn("'" + name + "' is not valid sound file");
                this.thisSound = getDefaultSound();
                return;
            }
        }

        // set the Clip or Sequencer object - load the sample or midi
        //     file into thisSound ready for playing
        if (this.thisSound instanceof AudioInputStream) {
            try {
                AudioInputStream ain = (AudioInputStream) this.thisSound;
                AudioFormat af = ain.getFormat();

                // mu-law and A-law are converted to signed big-endian PCM with twice the sample
                // and frame size. For example, 8-bit mono at 8000 Hz with 1-byte frames becomes
                // 16-bit with 2-byte frames.
                if (af.getEncoding() == AudioFormat.Encoding.ULAW ||
                    af.getEncoding() == AudioFormat.Encoding.ALAW) {
                    AudioFormat pcm =
                        new AudioFormat(
                            AudioFormat.Encoding.PCM_SIGNED,
                            af.getSampleRate(),
                            af.getSampleSizeInBits() * 2,
                            af.getChannels(),
                            af.getFrameSize() * 2,
                            af.getFrameRate(),
                            true);

                    ain = AudioSystem.getAudioInputStream(pcm, ain);
                    af = pcm;
                }

                // The buffer size is frame count times frame size; for example, 8000 frames of 2
                // bytes give 16000 bytes.
                final DataLine.Info i = new DataLine.Info(
                    Clip.class,
                    ain.getFormat(),
                    (int)ain.getFrameLength() * af.getFrameSize());

                final Clip c = (Clip) AudioSystem.getLine(i);
                c.open(ain);

                this.thisSound = c;

                audioLineAvailable = true;
            } catch (final LineUnavailableException e) {
                // thisSound stays an AudioInputStream here, so play returns false for this
                // instance.
                try {
                    ((AudioInputStream) this.thisSound).close();
                } catch (final IOException ce) {
                    LOGGER.debug("Cannot close audio stream");
                }
                if (audioLineAvailable) {
                    LOGGER.debug("Cannot access audio system");
                    audioLineAvailable = false;
                }

                return;
            } catch (final Exception e) {
                LOGGER.error(e, e);
                this.thisSound = getDefaultSound();
                return;
            }

        } else if (this.thisSound instanceof Sequence ||
            this.thisSound instanceof BufferedInputStream) {
            // some MIDI used InputStream, others are Sequence
            try {
                final Sequencer sequencer = MidiSystem.getSequencer();

                sequencer.open();
                boolean loaded = false;
                try {
                    if (this.thisSound instanceof Sequence) {
                        sequencer.setSequence((Sequence) this.thisSound);
                    } else {
                        sequencer.setSequence((BufferedInputStream) this.thisSound);
                    }
                    loaded = true;
                } finally {
                    if (!loaded) {
                        sequencer.close();
                    }
                }

                this.thisSound = sequencer;
            } catch (final InvalidMidiDataException e4) {
                LOGGER.warn("'" + name + "' is not valid sound file");
                this.thisSound = getDefaultSound();
                return;
            } catch (final Exception e5) {
                e5.printStackTrace();
                this.thisSound = getDefaultSound();
                return;
            }

            final Sequencer sequencer = (Sequencer) this.thisSound;
            sequencer.addMetaEventListener(
                new MetaEventListener() {
                    public void meta(final MetaMessage m) {
                        // meta event 47 marks the end of the track
                        if (m.getType() == 47) {
                            SoundFile.this.midiEOM = true;
                        }
                    }
                });
        }
    }

    /**
     * Synchronized, so concurrent play and playAsynch calls on one instance run one after another.
     */
    public synchronized boolean play() {
        if (this.thisSound instanceof Sequencer) {
            return playMidi();
        }

        if (this.thisSound instanceof Clip) {
            return playSampled();
        }

        return false;
    }

    public void playAsynch() {
        // Starts a new thread per call; the caller is not blocked by playback.
        new Thread(new Runnable() {
            public void run() {
                SoundFile.this.play();
            }
        }).start();
    }

    private boolean playMidi() {
        // Start the midi sequence and wait until it is done to return
        if (this.thisSound instanceof Sequencer) {
            final Sequencer sequencer = (Sequencer) this.thisSound;

            // Cleared before start so the previous run's end marker does not end this run at once.
            this.midiEOM = false;    // reset end-of-music flag

            sequencer.start();
            // handle correct "playMidi" semantics
            while(this.midiEOM != true) {
                try {
                    // Thread must yield to allow Midi player thread
                    // to figure out if sequence has ended
                    Thread.sleep(99);
                } catch(final Exception exp) {
                    break;
                }
            }
            sequencer.stop();
            sequencer.setMicrosecondPosition(0);  // allow restart
        } else {
            // not a midi file - quit
            return false;
        }

        return true;
    }

    private boolean playSampled() {
        // Start the sampled sequence and wait until it is done to return
        if (this.thisSound instanceof Clip) {
            final Clip clip = (Clip) this.thisSound;

            clip.start();
            try {  // give the clip time to become active
                Thread.sleep(99);
            } catch (final Exception exp) {
                // DO NOTHING
            }
            // wait until the clip stops playing
            while (clip.isActive()) {
                try {
                    // Thread must yield to allow processor to
                    // figure out if clip has ended
                    Thread.sleep(99);
                } catch (final Exception exp) {
                    // An interrupt ends the wait early; the clip is still stopped and rewound
                    // below.
                    break;
                }
            }
            clip.stop();
            clip.setFramePosition(0);  // allow restart
            
        } else {
            // not a clip file - quit
            return false;
        }

        return true;
    }

    private Object getDefaultSound() {
        return null;
    }

    public void close() {
        // Nothing to release when loading failed.
        if(this.thisSound == null) {
            return;
        }

        if(this.thisSound instanceof Clip) {
            final Clip clip = (Clip)this.thisSound;
            
            if(clip.isOpen()){
                clip.close();
            }
        }

        if(this.thisSound instanceof Sequencer) {
            final Sequencer sequencer = (Sequencer)this.thisSound;
            
            if(sequencer.isOpen()){
                sequencer.close();
            }
        }
    }

}
