/*
 * Reads one Java-serialized object back from a file and casts it to the caller's type. Any
 * failure, such as a missing file or an unknown class, is turned into a printed stack trace and a
 * null result.
 */
package com.dornera.sdk.netdevice;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * 二进制序列化文件读取
 */
class BinarySerializeOpt<T> {

    /**
     * 读取path中以ObjectOutputStream写入的对象，读取失败时返回null
     */
    @SuppressWarnings("unchecked")
    public T deserialize(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return (T) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
