/*
 * A mutable holder for the device position handed to connect, with one getter and one setter per
 * field and nothing else. No setter checks its value, so NaN or a latitude beyond ±90 is kept as
 * given, and a field never set reads 0.0.
 */
package com.quavavel.luowang.client;

/**
 * <p>描述:连接参数。</p>
 * <p>包含设备当前位置的纬度、经度和高程。</p>
 */
public class ConnectOptions {

    /**
     * 纬度,单位度。
     */
    private double latitude;

    /**
     * 经度,单位度。
     */
    private double longitude;

    /**
     * 高程,单位米。
     */
    private double height;

    /**
     * 获取纬度。
     * @return 纬度,单位度。
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * 设置纬度。
     * @param latitude 纬度,单位度。
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * 获取经度。
     * @return 经度,单位度。
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * 设置经度。
     * @param longitude 经度,单位度。
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * 获取高程。
     * @return 高程,单位米。
     */
    public double getHeight() {
        return height;
    }

    /**
     * 设置高程。
     * @param height 高程,单位米。
     */
    public void setHeight(double height) {
        this.height = height;
    }
}
