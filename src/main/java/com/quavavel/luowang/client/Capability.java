package com.quavavel.luowang.client;

/**
 * <p>描述:能力信息。</p>
 * <p>包含能力的名称、状态和过期时间。</p>
 */
public class Capability {

    /**
     * 过期时间。
     */
    private long expireTime;

    /**
     * 能力名称。
     */
    private String capName;

    /**
     * 能力状态。
     */
    private int state;

    /**
     * 获取能力过期时间。
     * @return 能力过期时间。
     */
    public long getExpireTime() {
        return expireTime;
    }

    /**
     * 设置过期时间。
     * @param expireTime 能力过期时间。
     */
    public void setExpireTime(long expireTime) {
        // Stored as given with no range check; this class does not fix the unit or epoch of the
        // time.
        this.expireTime = expireTime;
    }

    /**
     * 获取能力名称。
     * @return 能力名称。
     */
    public String getCapName() {
        return capName;
    }

    /**
     * 设置能力名称。
     * @param capName 能力名称。
     */
    public void setCapName(String capName) {
        // Any value, null included, is stored unchanged.
        this.capName = capName;
    }

    /**
     * 获取能力状态。
     * @return 能力状态码
     */
    public int getState() {
        return state;
    }

    /**
     * 设置能力状态码。
     * @param state 能力状态码。
     */
    public void setState(int state) {
        // No set of valid state codes is enforced here.
        this.state = state;
    }
}
