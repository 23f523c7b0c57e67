/*
 * Checks four separate pieces without a running service: DialerActivity's call button, WavData's
 * decoding, the IVoiceProbe binder and VoiceTransportPolicy's limits. The WAV test builds its
 * input with `wav()`. The binder test sends calls through `proxyOf`, so arguments are written to
 * and read back from Parcels rather than passed as Java objects.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The phone app and the call voice: the keypad call, the WAV reader, the probe binder, the policy. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {
    /**
     * The number from the dial intent is shown as typed, but the placed call's address has its
     * spaces removed.
     */
    @Test public void keypadDialsATypedNumberAndRefusesAnInvalidOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+39 333 1234567"));
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, dial).setup().get();
        View root = dialer.getWindow().getDecorView();
        EditText number = dialer.findViewById(R.id.phone_number_input);
        assertEquals("+39 333 1234567", number.getText().toString());
        Screens.byDescription(root, "Chiama").performClick();
        TelecomManager telecom = dialer.getSystemService(TelecomManager.class);
        assertEquals(1, shadowOf(telecom).getAllOutgoingCalls().size());
        assertEquals("+393331234567",
                shadowOf(telecom).getAllOutgoingCalls().get(0).address.getSchemeSpecificPart());

        // A number with letters must place no second call and must show the validation toast
        // instead.
        number.setText("12ab");
        Screens.byDescription(root, "Chiama").performClick();
        assertEquals(1, shadowOf(telecom).getAllOutgoingCalls().size());
        assertEquals("Inserisci un numero telefonico valido.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void wavIsMixedDownAndResampledTo16kMono() throws IOException {
        // 24,000 stereo frames at 24 kHz is one second. With left 1000 and right 3000 in every
        // frame, mixing to mono gives 2000. Resampling to 16 kHz leaves 16,000 samples, which is
        // 32,000 bytes.
        int frames = 24_000;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            pcm.putShort((short) 1000);
            pcm.putShort((short) 3000);
        }
        // The extra chunk is on, so the reader must step over the LIST chunk before it finds the
        // data.
        byte[] file = wav(24_000, 2, pcm.array(), true);
        WavData data = WavData.read(new ByteArrayInputStream(file));
        assertEquals(16_000 * 2, data.pcm.length);
        ByteBuffer out = ByteBuffer.wrap(data.pcm).order(ByteOrder.LITTLE_ENDIAN);
        // Byte offset 200 is sample 100, well inside the signal, where the mixed value must be
        // exactly 2000.
        assertEquals(2000, out.getShort(200));

        try {
            // A RIFF header naming AVI instead of WAVE must be rejected with an IOException.
            WavData.read(new ByteArrayInputStream("RIFF0000AVI LIST".getBytes()));
            throw new AssertionError("not a WAV file");
        } catch (IOException expected) {
        }
        // The bundled asset must decode to more than 16,000 bytes, which is over half a second of
        // 16 kHz mono 16-bit audio.
        byte[] asset = RuntimeEnvironment.getApplication().getAssets().open("call_voice_test_it.wav").readAllBytes();
        assertTrue(WavData.read(new ByteArrayInputStream(asset)).pcm.length > 16_000);
    }

    /** A RIFF/WAVE file, with an unknown chunk before the data when asked. */
    private static byte[] wav(int rate, int channels, byte[] pcm, boolean extraChunk) {
        // The 44 bytes are the plain header: 12 for RIFF, 24 for fmt and 8 for the data chunk
        // header. The extra 12 fit the optional LIST chunk. The array is trimmed to what was
        // actually written.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length + 12).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is written as 0, so `WavData.read` must not depend on it for these
        // files to decode.
        b.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
        // Format 1 at 16 bits per sample. The byte rate is rate × channels × 2 and the block align
        // is channels × 2, e.g. 96,000 and 4 for 24 kHz stereo.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        // A LIST chunk of declared size 4 whose whole body is INFO.
        if (extraChunk) b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        b.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    @Test public void probeCallsCrossTheBinderAndPlayKeepsItsDescriptor() throws Exception {
        // Records what each binder call delivers, so the test can see what arrived on the stub
        // side.
        class Probe extends IVoiceProbe.Stub {
            ParcelFileDescriptor played;
            IVoiceStatus callback;
            boolean stopped, destroyed;
            @Override public String diagnostics() { return "Collegamento locale autorizzato"; }
            @Override public void play(ParcelFileDescriptor input, IVoiceStatus status) {
                played = input;
                callback = status;
            }
            @Override public void stop() { stopped = true; }
            @Override public void destroy() { destroyed = true; }
        }
        Probe probe = new Probe();
        // `asInterface` on a local stub hands back that same object, which is why `proxyOf` is
        // needed to get a real proxy.
        assertSame(probe, IVoiceProbe.Stub.asInterface(probe));
        IVoiceProbe remote = proxyOf(probe);
        assertEquals("Collegamento locale autorizzato", remote.diagnostics());
        File file = File.createTempFile("voice", ".wav");
        ParcelFileDescriptor input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        IVoiceStatus status = new IVoiceStatus.Stub() {
            @Override public void update(int seconds, String message) { }
        };
        remote.play(input, status);
        input.close(); // as the callers do once play returns: the service's copy stays open
        assertTrue(probe.played.getFileDescriptor().valid());
        // The callback is a local Binder, so the stub side must resolve it back to the very same
        // object rather than to a proxy.
        assertSame(status, probe.callback);
        remote.stop();
        assertTrue(probe.stopped);
        // A raw one-way transaction carrying only the interface token and no reply Parcel. The
        // stub must route this code to `destroy()`.
        android.os.Parcel data = android.os.Parcel.obtain();
        data.writeInterfaceToken(IVoiceProbe.DESCRIPTOR);
        probe.transact(16777115, data, null, android.os.IBinder.FLAG_ONEWAY);
        assertTrue("Shizuku's unbind code reaches destroy()", probe.destroyed);
    }

    /** The proxy a remote process would get for this binder. */
    private static IVoiceProbe proxyOf(IVoiceProbe.Stub stub) {
        // Forwards every transaction straight to the stub, so the proxy's arguments are marshalled
        // into a Parcel and unmarshalled by the stub.
        android.os.IBinder remote = new android.os.Binder() {
            @Override protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                    throws android.os.RemoteException {
                return stub.transact(code, data, reply, flags);
            }
            // Returning null here makes `asInterface` build a proxy instead of returning a local
            // object.
            @Override public android.os.IInterface queryLocalInterface(String descriptor) { return null; }
        };
        IVoiceProbe proxy = IVoiceProbe.Stub.asInterface(remote);
        assertFalse(proxy instanceof IVoiceProbe.Stub);
        return proxy;
    }

    /**
     * Of the SDK levels tried, only 31 and 32 are supported. `canWrite` is true only with the
     * first flag false and the other two true, and only below a time limit: 60,000 ms passes,
     * while 200,000 ms does not.
     */
    @Test public void voiceIsWrittenOnlyIntoARoutedLiveCallOnAndroid12() {
        assertTrue(VoiceTransportPolicy.supportedSdk(31));
        assertTrue(VoiceTransportPolicy.supportedSdk(32));
        assertFalse(VoiceTransportPolicy.supportedSdk(33));
        assertTrue(VoiceTransportPolicy.canWrite(false, true, true, 60_000));
        assertFalse(VoiceTransportPolicy.canWrite(true, true, true, 1_000));
        assertFalse(VoiceTransportPolicy.canWrite(false, false, true, 1_000));
        assertFalse(VoiceTransportPolicy.canWrite(false, true, false, 1_000));
        assertFalse("stops before AlarmVoiceController's 200 s", VoiceTransportPolicy.canWrite(false, true, true, 200_000));
    }
}
