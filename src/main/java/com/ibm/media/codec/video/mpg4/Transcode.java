/*
 * Registers the decoder and encoder as JMF codec plug-ins, then transcodes one file into an AVI
 * file through a Processor whose output feeds a DataSink. The caller's thread waits on this
 * object's monitor while controllerUpdate, run on JMF's event side, records end of media or an
 * error in the two fields and wakes it. The Processor must be Configured before the content type
 * and track formats are set, and Realized before its data output exists, so run waits for each
 * state in turn.
 */
package com.ibm.media.codec.video.mpg4;

import java.io.File;

import javax.media.Codec;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.FileTypeDescriptor;

/**
 * Registers both codecs with JMF and transcodes args[0] into the AVI file args[1]: a YUV 4:2:0
 * video track is encoded to MP4I, an MP4I video track is decoded to RGB.
 */
public class Transcode implements ControllerListener {
    /**
     * Zero until a ControllerErrorEvent sets it to -1; any negative value ends every wait loop and
     * makes run or waitFor throw.
     */
    private int state;
    /**
     * Set by EndOfMediaEvent; together with state it is what the final wait in run watches.
     */
    private boolean ended;

    public static void main(String[] args) throws Exception {
        register(new JavaDecoder());
        register(new NativeEncoder());
        new Transcode().run(args[0], args[1]);
        System.exit(0);
    }

    /**
     * Lists the codec under its class name with its inputs and, for a null input, all its outputs,
     * so the Processor can place it when a track asks for one of those formats.
     */
    static void register(Codec codec) {
        PlugInManager.addPlugIn(codec.getClass().getName(), codec.getSupportedInputFormats(),
                codec.getSupportedOutputFormats(null), PlugInManager.CODEC);
    }

    void run(String in, String out) throws Exception {
        Processor p = Manager.createProcessor(new MediaLocator(new File(in).toURI().toURL()));
        p.addControllerListener(this);
        p.configure();
        waitFor(p, Processor.Configured);
        p.setContentDescriptor(new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO));
        TrackControl[] tracks = p.getTrackControls();
        for (int i = 0; i < tracks.length; i++) {
            Format f = tracks[i].getFormat();
            Format to = null;
            // Only a YUV 4:2:0 track is encoded and only an MP4I track is decoded; any other track
            // keeps to as null and its format is left alone.
            if (f instanceof YUVFormat && ((YUVFormat) f).getYuvType() == YUVFormat.YUV_420)
                to = new VideoFormat("MP4I");
            else if (f instanceof VideoFormat && f.getEncoding().equalsIgnoreCase("MP4I"))
                to = new RGBFormat(null, Format.NOT_SPECIFIED, Format.byteArray,
                        Format.NOT_SPECIFIED, 24, 3, 2, 1, Format.NOT_SPECIFIED,
                        Format.NOT_SPECIFIED, Format.TRUE, Format.NOT_SPECIFIED); // as AVI stores it
            // A null from setFormat means no codec chain reaches the format, so the run stops here
            // rather than writing the track unconverted.
            if (to != null && tracks[i].setFormat(to) == null)
                throw new IllegalStateException("no codec for " + f + " to " + to);
        }
        // JMF accepts track formats only while Configured, which is why they are chosen above,
        // before realize.
        p.realize();
        waitFor(p, Processor.Realized);
        DataSink sink = Manager.createDataSink(p.getDataOutput(),
                new MediaLocator(new File(out).toURI().toURL()));
        sink.open();
        sink.start();
        p.start();
        // The loop re-checks both flags after each wake-up, because controllerUpdate calls
        // notifyAll for every event, including state changes that set neither flag.
        synchronized (this) {
            while (!ended && state >= 0)
                wait();
        }
        if (state < 0)
            throw new IllegalStateException("transcoding failed");
        p.close();
        sink.stop();
        sink.close();
    }

    /**
     * Relies on JMF's state constants rising in order, so Configured is below Realized; it returns
     * once the Processor reaches wanted and throws if an error came first.
     */
    private synchronized void waitFor(Processor p, int wanted) throws InterruptedException {
        while (p.getState() < wanted && state >= 0)
            wait();
        if (state < 0)
            throw new IllegalStateException("processor failed");
    }

    /**
     * Wakes every waiter on each event, so waitFor can read the new state through getState even
     * when neither flag changes.
     */
    public synchronized void controllerUpdate(ControllerEvent e) {
        if (e instanceof EndOfMediaEvent)
            ended = true;
        else if (e instanceof ControllerErrorEvent)
            state = -1;
        notifyAll();
    }
}
