/*
 * Describes one device parameter: its dictionary ID, type name, description, length, numeric
 * bounds, optional list of allowed value codes, and current value. writeExternal and readExternal
 * store and restore a definition in one fixed field order. New builds a validated write request
 * from an ID and a text value by checking the value against the definition cached in ParamManager.
 * The code-to-description map is built lazily from the code list.
 */
package com.dornera.sdk.netdevice;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.net.util.IPAddressUtil;

/**
 * 设备参数模型
 */
public class ParamItem implements Externalizable {

    private static final long serialVersionUID = -6260156621251332306L;

    /**
     * Holds one allowed value code and its description; getValueDescription turns a list of these
     * into a map.
     */
    public class KVPair implements Serializable {

        private static final long serialVersionUID = -903828727909826410L;
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * 参数编号（参数查询字典Id）
     */
    private int paramId;
    /**
     * 参数类型
     */
    private String paramType;
    /**
     * 参数描述
     */
    private String description;
    /**
     * 参数值
     */
    private String value;
    /**
     * 参数长度
     */
    private int length;
    /**
     * 参数最小值
     */
    private int minValue;
    /**
     * 参数最大值
     */
    private int maxValue;
    /**
     * 字典参数键值对（查询字典）
     */
    private List<KVPair> vdList;

    public Map<String, String> valueDescription;

    public int getParamId() {
        return paramId;
    }

    public String getParamType() {
        return paramType;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getLength() {
        return length;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public Map<String, String> getValueDescription() {
        // An item without a code list returns null, and New then skips its allowed-code check.
        if (vdList == null)
            return null;

        if (valueDescription == null) {
            valueDescription = new HashMap<String, String>();
            for (KVPair kv : vdList) {
                valueDescription.put(kv.getKey(), kv.getValue());
            }
        }
        return valueDescription;
    }

    /*从序列化数据中读取参数信息*/
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields must be read in exactly the order writeExternal writes them, and the ints come
        // back as boxed Integer objects that the cast unboxes. The value field is not stored, so a
        // restored item has a null value until setValue is called.
        this.paramId = (int) in.readObject();
        this.paramType = (String) in.readObject();
        this.description = (String) in.readObject();
        this.length = (int) in.readObject();
        this.minValue = (int) in.readObject();
        this.maxValue = (int) in.readObject();

        Object obj = in.readObject();
        if (!obj.equals("NULL")) {
            this.vdList = (List<KVPair>) obj;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.paramId);
        out.writeObject(this.paramType);
        out.writeObject(this.description);
        out.writeObject(this.length);
        out.writeObject(this.minValue);
        out.writeObject(this.maxValue);

        // The string marker "NULL" stands for a missing code list, and readExternal then leaves
        // vdList null.
        if (this.vdList == null) {
            out.writeObject("NULL");
        } else {
            out.writeObject(this.vdList);
        }
    }

    /**
     * 创建新的参数对象
     *
     * @param paramId 参数编号
     * @param value   值
     */
    public static ParamItem New(int paramId, String value) throws Exception {
        ParamItem item = ParamManager.getInstance().getPararmItem(paramId);
        if (item == null)
            throw new Exception("参数编号不存在");

        // The range check runs only when max exceeds min, so an item whose bounds are equal skips
        // it. With bounds 0 and 100, "150" is rejected as out of range and "abc" as a format
        // error.
        if (item.getMaxValue() > item.getMinValue()) {
            double val = 0;
            try {
                val = Double.parseDouble(value);//解析数值
            } catch (Exception ex) {
                throw new Exception("数据输入格式错误");
            }
            if (val < item.getMinValue() || val > item.getMaxValue())
                throw new Exception(item.getDescription() + "取值范围在"
                        + item.getMinValue() + "和" + item.getMaxValue() + "之间");
        }

        //格式校验
        if (item.getParamType().equalsIgnoreCase("IP")) {
            if (!IPAddressUtil.isIPv4LiteralAddress(value)) {
                throw new Exception("IP地址格式错误");
            }
        }

        if (item.getValueDescription() != null) {
            if (!item.getValueDescription().containsKey(value)) {
                // The message lists every code as key:description joined by 、, and the trailing
                // separator is removed below.
                String msg = item.getDescription() + "取值范围在 ";
                for (String key : item.getValueDescription().keySet()) {
                    msg += key + ":" + item.getValueDescription().get(key) + "、";
                }
                if (msg.endsWith("、")) {
                    msg = msg.substring(0, msg.length() - 1);
                }
                msg += "之间";
                throw new Exception(msg);
            }
        }

        // The returned item carries only the ID and the value; its type, description and limits
        // stay unset, and the cached definition is left unchanged.
        ParamItem pi = new ParamItem();
        pi.paramId = paramId;
        pi.setValue(value);
        return pi;
    }
}
