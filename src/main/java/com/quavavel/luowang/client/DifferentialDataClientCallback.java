package com.quavavel.luowang.client;

/**
 * <p>描述:差分客户端回调。</p>
 */
public interface DifferentialDataClientCallback {

    /**
     * 客户端状态变化回调。
     *
     * @param client 客户端对象。
     * @param prevStatus 之前的状态。
     * @param curStatus 现在的状态。
     */
    void onStatusChanged(IDifferentialDataClient client, int prevStatus, int curStatus);

    /**
     * 差分数据下载回调。
     * @param client 客户端对象。
     * @param byRpcStreamBuf 接收到的差分数据。
     */
    void onDifferentialDataReceived(IDifferentialDataClient client, byte[] byRpcStreamBuf);
}
