/*
 * Reads a single-point test file that has the same byte layout as DataResolve, repeating its
 * loading, validation, header and sample decoding. The private fields declared here hide the
 * superclass ones, so the overriding methods and getters see only state that this class sets.
 * Calls still run in the order readFile, isValid, parseHeader, readSamples.
 */
package com.caldevik.newovlinkproject;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

//单点测试文件，格式同 DataResolve，可按 DataResolve 绘制
public class PointDataResolve extends DataResolve implements Serializable{
    private File file;
    private byte[] data;
    private int tailValue;
    private int pointCount;
    private int eventCount;
    private float rangeScale;

    public PointDataResolve(String path){
        super(path);
        // super(path) sets the superclass's own file field, and this assignment gives this class's
        // readFile its own copy.
        file = new File(path);
    }

    //解析两个字节的小端值并除以1000
    private float readScaledShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF | (bytes[offset + 1] & 0xFF) << 8) / 1000.0f;
    }

    //读取文件内容到data
    String readFile(){
        if(file.exists()){
            try (FileInputStream in = new FileInputStream(file)) {
                data = new byte[in.available()];
                // Returns one of four status strings instead of throwing; only a read count that
                // exactly matches the file length counts as Success.
                return in.read(data,0,data.length)==file.length()?"Success":"File Length Error";
            }catch (IOException e){
                e.printStackTrace();
                return "Read Error";
            }
        }else{
           return "File Not Found";
        }
    }

    //判断文件是否可用
    boolean isValid(){
        // A file that passes is at least 48 bytes long and its declared size at offset 16 matches
        // its real length, so a truncated file fails here.
        if(data.length < 48) return false;
        int tFSize = ByteUtils.readInt32LE(data,16);
        int tailNum = ByteUtils.readInt32LE(data,44);
        if(tFSize == data.length &&
            tailNum == -1879048192 &&
            data[tFSize-4] == (byte)0x66 &&
            data[tFSize-3] == (byte)0x66 &&
            data[tFSize-2] == (byte)0x77 &&
            data[tFSize-1] == (byte)0x77) return true;
        else return false;
    }

    //解析文件头部参数
    void parseHeader(){
        int w1 = ByteUtils.readInt32LE(data,48);
        int speed = ByteUtils.readInt32LE(data,52);
        int w3 = ByteUtils.readInt32LE(data,56);
        int w4 = ByteUtils.readInt32LE(data,60);
        int w5 = ByteUtils.readInt32LE(data,64);
        int w6 = ByteUtils.readInt32LE(data,68);
        float fiber = ByteUtils.readFloatLE(data,72);
        float wave = ByteUtils.readFloatLE(data,76);
        float l1 = ByteUtils.readFloatLE(data,80);
        float l2 = ByteUtils.readFloatLE(data,84);
        float l3 = ByteUtils.readFloatLE(data,88);
        float l4 = ByteUtils.readFloatLE(data,92);
        int w7 = ByteUtils.readInt32LE(data,96);
        int w8 = ByteUtils.readInt32LE(data,100);
        pointCount = ByteUtils.readInt32LE(data,104);
        int start = pointCount*2 + 4 + 104;
        eventCount = ByteUtils.readInt32LE(data,start);
        rangeScale=(float) (2.99792458E08/(2.0*fiber*speed));
        // The int 28 bytes before the end is kept as tailValue; for a valid 2200-byte file it is
        // read from offset 2172.
        tailValue = ByteUtils.readInt32LE(data,data.length-28);
        Log.d("Debug in PointDataResolve",w1+","+speed+","+w3+","+w4+","+w5+","+w6+","+fiber+","+
                wave+","+l1+","+l2+","+l3+","+l4+","+w7+","+w8+","+pointCount+","+eventCount);
    }

    //读取各采样点的值
    float[] readSamples(){
        // 44+64 is the sample start at byte 108, just after pointCount at offset 104; pointCount 3
        // reads bytes 108 to 113.
        int offset = 44+64;
        float[] samples = new float[pointCount];
        for(int i=0;i<pointCount;i++){
            samples[i] = readScaledShort(data,offset);
            offset += 2;
        }
        return samples;
    }

    public int getPointCount() {
        return pointCount;
    }

    public float getRangeScale() {
        return rangeScale;
    }

    public int getTailValue() {
        return tailValue;
    }
}
