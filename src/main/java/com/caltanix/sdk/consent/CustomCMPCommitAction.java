/*
 * Lists the three consent commit actions with int codes 0 to 2, which getAction returns.
 */
package com.caltanix.sdk.consent;

public enum CustomCMPCommitAction {

   /**
    * @brief 保存当前操作，保留上一次操作
    */
   Save(0),

   /**
    * @brief 接受所有，并保存当前操作
    */
   AcceptAll(1),

   /**
    * @brief 拒绝所有，并保存当前操作
    */
   RejectAll(2);


   CustomCMPCommitAction(int action){
       this.action = action;
   }

   private int action;

   public int getAction(){
       return action;
   }

   /**
    * Maps 1 and 2 back to their actions; every other int, such as 0, -1 or 7, becomes Save.
    */
   public static CustomCMPCommitAction intToAction(int action){
       switch (action){
           case 1:
               return AcceptAll;
           case 2:
               return RejectAll;
           default:
               return Save;
       }
   }
}
