package com.quavavel.luowang.client;

import java.util.List;

/**
 * <p>差分数据客户端接口。</p>
 */
public interface IDifferentialDataClient {

    /**
     * 开启差分连接。
     * @param options 连接的相关参数。
     */
    void connect(ConnectOptions options);

    /**
     * 下发GGA语句。
     * @param nmeaGga GGA语句。
     */
    void publishGga(String nmeaGga);

    /**
     * 关闭差分连接。
     */
    void disconnect();

    /**
     * 差分客户端当前连接状态。
     * @return true 已连接, false 未连接。
     */
    boolean isConnected();

    /**
     * 激活能力。
     *
     * @param capNames 要激活的能力名称列表。
     */
    void activateCapabilities(List<String> capNames);

    /**
     * 获取能力列表信息。
     *
     * @return 能力列表。
     */
    List<Capability> getCapabilities();

    /**
     * 设置设备是否正在搜星
     * @param  active 是否正在搜星
     */
    void putDeviceIsSearchingSatellite(Boolean active);

    /**
     * 关闭差分客户端。
     */
    void close();
}
