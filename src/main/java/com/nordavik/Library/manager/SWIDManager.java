/*
 * Sends a Wi-Fi name and password to a device as sound, using two encoders: GenTone plays a text
 * message from BuildMessage, and SinVoicePlayer plays a byte packet from setSoundText in chunks of
 * up to 18 tokens. mode picks one encoder or both in turn, with mSendDelayTime milliseconds
 * between them. Each player's end callback plays the next chunk, starts the other encoder or posts
 * TONE_DECTION_PLAY_FINISH to the handler. setSoundText must run before startSend, and stopSend
 * sets mCanceled so the callbacks stop chaining.
 */
package com.nordavik.Library.manager;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.android.Tone.GenTone;
import com.libra.sinvoice.LogHelper;
import com.libra.sinvoice.SinVoicePlayer;
import com.nordavik.Library.util.L;

import java.util.Locale;

public class SWIDManager implements SinVoicePlayer.Listener, GenTone.ToneFinish {

    private      Context          context         = null;
    private      Handler          handler         = null;
    private      SinVoicePlayer   player          = null;
    private      GenTone          toneGenerator   = null;
    private      String           message         = "";
    private      byte[]           encodedData     = null;
    /**
     * OLD uses GenTone only, NEW uses SinVoicePlayer only, OLD_NEW plays GenTone then
     * SinVoicePlayer, and NEW_OLD the reverse.
     */
    public final static int OLD_MODE = 1;
    public final static int NEW_MODE = 2;
    public final static int OLD_NEW_MODE = 3;
    public final static int NEW_OLD_MODE = 4;
    private      int              mode            = 0;
    /**
     * Set by stopSend and cleared by startSend; checked after each delay so a stop during the wait
     * prevents the next encoder from starting.
     */
    private      boolean          mCanceled       = false;
    private      long             mSendDelayTime  = 0;
    public final static int       TONE_DECTION_PLAY_FINISH   = 3;
    /**
     * Next byte of encodedData to send; reset to 0 when the packet is done or restart runs.
     */
    private      int              playIndex       = 0;

    // Constructor
    public SWIDManager(Context context, Handler handler, int mode, long sendDelayTime) {
        this.context        = context;
        this.handler        = handler;
        this.mode           = mode;
        this.mSendDelayTime = sendDelayTime;
        toneGenerator       = new GenTone(context, this);
        player              = new SinVoicePlayer();
        player.init(this.context);
        player.setListener(this);
    }

    /* 回调 - GenTone.ToneFinish */
    @Override
    public void onFinish() {
        // NEW_MODE has no case, since startSend never starts GenTone in that mode.
        switch (mode) {
            case OLD_MODE: {
                handler.sendEmptyMessage(TONE_DECTION_PLAY_FINISH);
            }
            break;
            case OLD_NEW_MODE: {
                L.i("SWIDManager", "Send new.... wait  "+ mSendDelayTime);
                try {
                    // Blocks the callback's thread for the gap before the SinVoice packet.
                    Thread.sleep(mSendDelayTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!mCanceled) {
                    restart();
                }
            }
            break;

            case NEW_OLD_MODE: {
                handler.sendEmptyMessage(TONE_DECTION_PLAY_FINISH);
            }
            break;
        }
    }

    /* 回调 - SinVoicePlayer.Listener */
    @Override
    public void onSinVoicePlayStart() {
    }

    /* 回调 - SinVoicePlayer.Listener */
    @Override
    public void onSinVoicePlayEnd() {
        switch (mode) {
            case NEW_OLD_MODE: {
                // With every byte sent, waits the gap and plays the GenTone message; the finish
                // message then comes from onFinish.
                if (encodedData.length - playIndex <= 0) {
                    if (!mCanceled) {
                        L.i("SWIDManager", "Send old.... wait  "+ mSendDelayTime);
                        try {
                            Thread.sleep(mSendDelayTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!mCanceled) {
                            toneGenerator.onStartPlay(message);
                        }
                    }
                    playIndex = 0;
                } else if (!mCanceled) {
                    playNextChunk();
                }
                
            }
            break;
            case OLD_MODE: {

            }
            break;
            case NEW_MODE:
            case OLD_NEW_MODE: {
                // A finished packet posts TONE_DECTION_PLAY_FINISH; otherwise the next chunk
                // follows unless stopped.
                if (encodedData.length - playIndex <= 0) {
                    handler.sendEmptyMessage(TONE_DECTION_PLAY_FINISH);
                    playIndex = 0;
                } else if (!mCanceled) {
                    playNextChunk();
                }
            }
            break;
        }
    }

    /* 回调 - SinVoicePlayer.Listener */
    @Override
    public void onSinToken(int[] tokens) {
    }

    private void restart() {
        playIndex = 0;
        playNextChunk();
    }

    private void playNextChunk() {
        L.i("SWIDManager","PlayIndex = "+playIndex+", MaxIndex = "+ encodedData.length);

        // Chunks hold at most 18 bytes: a 40-byte packet plays as 18, 18 and 4, with playIndex
        // advancing each time.
        int maxEncoderIndex = encodedData.length - playIndex;
        if (maxEncoderIndex > 18 ) {
            maxEncoderIndex = 18;
        }

        int[] tokens = new int[maxEncoderIndex];

        LogHelper.d("SWIDManager", "maxEncoderIndex:" + player.getMaxEncoderIndex());
        for (int i = 0; i < maxEncoderIndex; ++i) {
            // Bytes widen with their sign, so 0xE0 becomes -32 in the token array; the log masks
            // it back to 0xE0.
            tokens[i] = encodedData[playIndex++];
            L.i("SWIDManager","Index ==>> tokens["+i+"] = "+String.format("0x%02X", (tokens[i]&0xFF)));
        }
        player.play(tokens, maxEncoderIndex, false, 500);
    }

    /**
     * Builds a two-digit result length, the result, then Base64 of a two-digit SSID length, SSID,
     * two-digit password length and password; "ab", "xyz", "" gives "00" plus Base64 of
     * "02ab03xyz". Flag 0 is Base64.DEFAULT, which ends the output with a line break. Lengths of
     * 100 bytes or more take three digits.
     */
    public String BuildMessage(String wifiName, String wifiPassword, String result) {

        int ssidFieldLen = wifiName.getBytes().length; // wifiNmae字节占用长度
        String ssidFmtStr = String.format(Locale.ENGLISH, "%02d", ssidFieldLen);

        int pwdFieldLen = wifiPassword.getBytes().length; // WiFi密码 占用长度
        String pwdFmtStr = String.format(Locale.ENGLISH, "%02d", pwdFieldLen);

        String fieldStr = Base64.encodeToString((ssidFmtStr+wifiName+pwdFmtStr+wifiPassword).getBytes(),0);
        int filedLen = result.getBytes().length; // result 字节长度
        String lenFmtStr = String.format(Locale.ENGLISH, "%02d", filedLen);
        return lenFmtStr+result+fieldStr;
    }

    // 音波的封包: 2字节0 + 2字节checksum(小端) + 编码后的数据
    public void setSoundText(String wifiName, String wifiPassword) {
        byte[] encodedBuf = encodeCredentials(wifiName, wifiPassword);

        int checksum = checksum(encodedBuf);

        // Packet: two zero bytes, then the checksum's low and high bytes, then the encoded block.
        encodedData = new byte[2+2+encodedBuf.length];
        encodedData[0] = 0;
        encodedData[1] = 0;
        encodedData[2] = (byte)(checksum&0xFF);
        encodedData[3] = (byte)((checksum>>8)&0xFF);
        System.arraycopy(encodedBuf, 0, encodedData, 4, encodedBuf.length);
        // The GenTone text uses an empty result field.
        message = BuildMessage(wifiName, wifiPassword, "");
        L.i("SWIDManager", "mWifiName = "+wifiName.length()+" , mWifiPassword = "+wifiPassword.length());
        System.out.println();
        System.out.print("encodedData length = " + encodedData.length);
        System.out.println();
    }

    // 开始发音波
    public void startSend(){
        mCanceled = false;
        switch (mode){
            case OLD_NEW_MODE:
            case OLD_MODE: {
                toneGenerator.onStartPlay(message);
            }break;

            case NEW_MODE:
            case NEW_OLD_MODE:{
                restart();
            }break;
        }
    }

    public void stopSend() {
        mCanceled = true;
        toneGenerator.onStopPlay();
        player.onPlayStop();
    }

    /**
     * Sum of unsigned byte values kept to 16 bits; bytes 0x03 and 0x41 give 0x0044, stored as 0x44
     * then 0x00.
     */
    private int checksum(byte[] data) {
        int checksum = 0;
        for (int i = 0; i < data.length; ++i) {
            checksum += data[i]&0xFF;
        }
        checksum &= 0xFFFF;
        
        return checksum;
    }
    
    private byte[] encodeCredentials(String wifiName, String wifiPassword) {
        byte[] ssidBytes = wifiName.getBytes();
        byte[] pwdBytes = wifiPassword.getBytes();

        // Layout: SSID length byte, SSID, password length byte, password; a length above 255 wraps
        // in its single byte.
        byte[] encodedBlock = new byte[1+ssidBytes.length + 1+pwdBytes.length];

        // 密码字节逐个加127
        for (int i = 0; i < pwdBytes.length; ++i) {
            // Adds 127 modulo 256 to each password byte, e.g. 0x61 becomes 0xE0; SSID bytes are
            // copied unchanged.
            pwdBytes[i] += 127;
        }

        // WIFI SSID Field
        encodedBlock[0] = (byte)ssidBytes.length;
        System.arraycopy(ssidBytes, 0, encodedBlock, 1, ssidBytes.length);
        
        // WIFI PASSWORD Field
        encodedBlock[1+ssidBytes.length] = (byte)pwdBytes.length;
        System.arraycopy(pwdBytes, 0, encodedBlock, 1+ssidBytes.length+1, pwdBytes.length);

        return encodedBlock;
    }
}
