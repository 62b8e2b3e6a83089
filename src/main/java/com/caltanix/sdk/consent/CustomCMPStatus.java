package com.caltanix.sdk.consent;

/**
 * @brief 错误原因
 */
public enum CustomCMPStatus {
    /**
     * @brief 错误
     */
    Error(0),

    /**
     * @brief 不显示
     */
    NotDisplayed(1),

    /**
     * @brief 强制显示
     */
    ForcedDisplay(2),

    /**
     * @brief 显示过后，不再显示
     */
    AlreadyDisplay(3);


    /**
     * Each status number is fixed per constant. No conversion from a number back to a constant is
     * defined here.
     */
    private final int status;

    CustomCMPStatus(int status){
        this.status = status;
    }

    public int getStatus(){
        return status;
    }


}
