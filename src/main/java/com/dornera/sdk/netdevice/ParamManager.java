/*
 * Keeps one shared cache of parameter definitions keyed by dictionary ID, deserialized from a
 * file, and converts between those definitions and device byte frames. GetParameters decodes a
 * reply frame by writing each decoded value into the cached items, and GetBytes encodes one item's
 * value for sending. Every byte of a record travels with 0x33 added, so decoding subtracts it and
 * encoding adds it. The instance is created on the first getInstance call, and whichever overload
 * runs first picks the source file; a path passed later is ignored.
 */
package com.dornera.sdk.netdevice;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ParamManager {

    private static ParamManager instance;
    private Map<Integer, ParamItem> paramCache = new HashMap<Integer, ParamItem>();

    /**
     * 获取实例
     */
    public static ParamManager getInstance() {
        if (instance == null) {
            instance = new ParamManager();
        }
        return instance;
    }

    /**
     * 获取实例
     */
    public static ParamManager getInstance(String filePath) {
        if (instance == null) {
            instance = new ParamManager(filePath);
        }
        return instance;
    }

    private ParamManager() {
        // The default source is param.dat in the folder that holds the running jar, or in the
        // class root when run from a class directory. The location is URL-decoded as UTF-8 so
        // non-ASCII folder names resolve.
        URL url = ParamManager.class.getProtectionDomain().getCodeSource().getLocation();
        String filePath = null;
        try {
            filePath = URLDecoder.decode(url.getPath(), "utf-8");// 转化为utf-8编码，支持中文组成的路径
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (filePath.endsWith(".jar")) {// 可执行jar包运行的结果里包含".jar"
            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);// 截取路径中的jar包名,可执行jar包运行的结果里包含".jar"
        }

        File file = new File(filePath);// 得到classes根路径

        filePath = file.getAbsolutePath();// 得到classes的根绝对路径

        String path = filePath + "/param.dat";
        BinarySerializeOpt<Map<Integer, ParamItem>> opt = new BinarySerializeOpt<Map<Integer, ParamItem>>();
        paramCache = (Map<Integer, ParamItem>) opt.deserialize(path);
    }

    private ParamManager(String filePath) {
        BinarySerializeOpt<Map<Integer, ParamItem>> opt = new BinarySerializeOpt<Map<Integer, ParamItem>>();
        paramCache = (Map<Integer, ParamItem>) opt.deserialize(filePath);
    }

    /**
     * 获取设备参数对象
     *
     * @param dictId 参数字典编号
     */
    public ParamItem getPararmItem(int dictId) {
        // Returns the cached object itself, so a value set on it, as GetParameters does, is seen
        // by every later caller.
        return paramCache.containsKey(dictId)
                ? paramCache.get(dictId) : null;
    }

    /**
     * 获取设备参数
     *
     * @param data 设备返回的原始参数字节数据
     * @return 设备参数对象
     */
    public List<ParamItem> GetParameters(byte[] data) {
        List<ParamItem> resList = new ArrayList<ParamItem>();
        // Records start at byte 13, after the count in byte 12; a frame of 12 bytes or fewer has
        // no count and gives an empty list.
        int dicIdx = 13;
        if (data.length <= 12) {
            return resList;
        }
        // The count is the unsigned byte minus 0x33, so 0x35 gives two records; a byte below 0x33
        // makes it negative and the loop never runs.
        int dictCount = (data[12] & 0xff) - 0x33;
        for (int i = 0; i < dictCount; i++) {
            // Each record is a 2-byte ID, a 1-byte length and that many content bytes. The loop
            // stops at the first record whose header or content runs past the frame end, keeping
            // the items already decoded.
            if (dicIdx + 2 >= data.length) {
                break;
            }
            //字典编号
            byte[] dictIdBuff = new byte[2];
            dictIdBuff[0] = (byte) (data[dicIdx] - 0x33);
            dictIdBuff[1] = (byte) (data[dicIdx + 1] - 0x33);
            short dictId = Utils.getShort(dictIdBuff, 0);//参数编号
            //字典内容长度
            short dictLen = (short) ((data[dicIdx + 2] - 0x33) & 0xff);
            if (dicIdx + 3 + dictLen > data.length) {
                break;
            }
            //字典内容
            byte[] value = new byte[dictLen];
            System.arraycopy(data, dicIdx + 3, value, 0, value.length);
            for (int vIdx = 0; vIdx < value.length; vIdx++) {
                value[vIdx] -= 0x33;
            }
            // The index advances for IDs not in the cache as well, so unknown records are skipped
            // without losing alignment.
            dicIdx = dicIdx + 3 + dictLen;

            int id = dictId;
            if (paramCache.containsKey(id)) {
                try {
                    ParamItem dp = paramCache.get(id);
                    // Types ending in U are read as unsigned: an INT8U byte 0xFF gives 255 where
                    // INT8S gives -1, and an INT32U of -1 gives 4294967295.
                    boolean unsigned = dp.getParamType().toUpperCase().trim().endsWith("U");
                    switch (dp.getParamType().toUpperCase().trim()) {
                        case "INT8S":
                        case "INT8U":
                            try {
                                // Empty or too short content gives an empty value, as for STRING,
                                // not the value the item held before.
                                dp.setValue(Integer.valueOf(unsigned ? value[0] & 0xff : value[0]).toString());
                            } catch (Exception e) {
                                dp.setValue("");
                            }
                            break;
                        case "INT16S":
                        case "INT16U":
                            try {
                                short val = Utils.getShort(value, 0);
                                dp.setValue(Integer.valueOf(unsigned ? val & 0xffff : val).toString());
                            } catch (Exception e) {
                                dp.setValue("");
                            }
                            break;
                        case "INT32S":
                        case "INT32U":
                            try {
                                int val = Utils.getInt(value);
                                dp.setValue(Long.valueOf(unsigned ? val & 0xffffffffL : val).toString());
                            } catch (Exception e) {
                                dp.setValue("");
                            }
                            break;
                        case "FLOAT":
                            try {
                                dp.setValue(Float.valueOf(Utils.getFloat(value, 0)).toString());
                            } catch (Exception e) {
                                dp.setValue("");
                            }
                            break;
                        case "STRING":
                            try {
                                dp.setValue(new String(value, "GB2312"));
                            } catch (Exception e) {
                                dp.setValue("");
                            }
                            break;
                        case "CHAR":
                            try {
                                dp.setValue("" + (char) Utils.getShort(value, 0));
                            } catch (Exception e) {
                                dp.setValue("");
                            }
                            break;
                        case "IP":
                            try {
                                String ip = "";
                                for (int j = 0; j < value.length; j++) {
                                    int val = value[j] & 0xff;
                                    ip += val + ".";//拼接数组元素值与分隔符
                                }
                                if (ip.endsWith(".")) {
                                    ip = ip.substring(0, ip.length() - 1);
                                }
                                dp.setValue(ip);
                            } catch (Exception e) {
                            }
                            break;
                    }
                    // The item is added even when its type matches no case, keeping its earlier
                    // value. The list holds the shared cache objects, so a later call overwrites
                    // these values.
                    resList.add(dp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resList;
    }


    /**
     * Encodes one parameter in the reply record layout: a 2-byte ID, a length byte, then the
     * content, each byte plus 0x33. The type comes from the cached definition and the value from
     * the argument; an ID missing from the cache gives null.
     */
    public byte[] GetBytes(ParamItem param) {
        ParamItem dp = paramCache.get(param.getParamId());
        if (dp != null) {
            List<Byte> byteList = new ArrayList<Byte>();
            byte[] id = Utils.getBytes(Short.parseShort(dp.getParamId() + ""));
            byteList.add((byte) (id[0] + 0x33));
            byteList.add((byte) (id[1] + 0x33));

            boolean unsigned = dp.getParamType().toUpperCase().endsWith("U");
            switch (dp.getParamType().toUpperCase()) {
                case "INT8S":
                case "INT8U":
                    // INT8 values are parsed and encoded as a short through the same helper as
                    // INT16, so the length byte follows that helper's output.
                    short val0 = Short.parseShort(param.getValue());
                    byte[] data0 = Utils.getBytes(val0);
                    byteList.add((byte) (data0.length + 0x33));
                    for (byte bt : data0) {
                        byteList.add((byte) (bt + 0x33));
                    }
                    break;
                case "INT16S":
                case "INT16U":
                    // Unsigned values are parsed in a wider type and cast down, keeping the bit
                    // pattern: INT16U 65535 becomes short -1 and INT32U 4294967295 becomes int -1.
                    // Non-numeric text throws out of this method.
                    short val1 = unsigned ? (short) Integer.parseInt(param.getValue()) : Short.parseShort(param.getValue());
                    byte[] data1 = Utils.getBytes(val1);
                    byteList.add((byte) (data1.length + 0x33));
                    for (byte bt : data1) {
                        byteList.add((byte) (bt + 0x33));
                    }
                    break;
                case "INT32S":
                case "INT32U":
                    int val2 = unsigned ? (int) Long.parseLong(param.getValue()) : Integer.parseInt(param.getValue());
                    byte[] data2 = Utils.getBytes(val2);
                    byteList.add((byte) (data2.length + 0x33));
                    for (byte bt : data2) {
                        byteList.add((byte) (bt + 0x33));
                    }
                    break;
                case "FLOAT":
                    float val3 = Float.parseFloat(param.getValue());
                    byte[] data3 = Utils.getBytes(val3);
                    byteList.add((byte) (data3.length + 0x33));
                    for (byte bt : data3) {
                        byteList.add((byte) (bt + 0x33));
                    }
                    break;
                case "STRING":
                    try {
                        // GB2312 matches the charset GetParameters decodes with; if encoding
                        // fails, the record holds only its ID.
                        byte[] data4 = param.getValue().getBytes("GB2312");
                        byteList.add((byte) (data4.length + 0x33));
                        for (byte bt : data4) {
                            byteList.add((byte) (bt + 0x33));
                        }
                    } catch (Exception e) {
                    }
                    break;
                case "CHAR":
                    char val5 = param.getValue().charAt(0);
                    byte data5 = Utils.getByte(val5);
                    // 0x34 is a length of one after the 0x33 offset.
                    byteList.add((byte) 0x34);
                    byteList.add((byte) (data5 + 0x33));
                    break;
                // An IP item yields only the two ID bytes, with no length byte or content.
                case "IP":
                    //IP类型不写入参数值
                    break;
            }
            //数据
            byte[] data = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); i++) {
                data[i] = byteList.get(i);
            }
            return data;
        }
        return null;
    }
}
