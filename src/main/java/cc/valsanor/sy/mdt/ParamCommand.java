/*
 * Builds int-array command parameters by converting each hex string argument and joining the
 * pieces. Every method follows this same pattern and differs only in argument names and count.
 * Callers reach it through the shared instance from getInstance, and the class keeps no other
 * state.
 */
package cc.valsanor.sy.mdt;

import cc.valsanor.sy.mdt.utils.Convert;
import cc.valsanor.sy.mdt.utils.publicOperate;

public class ParamCommand {


    private static ParamCommand paramCommand;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ParamCommand getInstance(){
        if(paramCommand==null){
            paramCommand = new ParamCommand();
        }
        return paramCommand;
    }
    /**
     *   时间ms
     *   web端口号
     *   "02"查询状态和校时
     */

    public int[] readStatusAndCheckTime(String time,String webNum,String num){
        // The parts are joined in argument order: time first, then webNum, then num.
        return  publicOperate.linkIntArray(Convert.hexStringToInts(time),
                Convert.hexStringToInts(webNum),
                Convert.hexStringToInts(num));
    }


    /**
     * web端口号 / 钥匙id / 控制门标识 / 这票据号
     */
    public int[] openDoor(String webNum,String userId,String simId,String unknowNum){
        return  publicOperate.linkIntArray(   Convert.hexStringToInts(webNum),
                Convert.hexStringToInts(userId),
                Convert.hexStringToInts(simId),
                Convert.hexStringToInts(unknowNum)
        );
    }

    /**
     * web端口号
     * 钥匙id
     * 控制门标识
     * 这票据号
     */
    public int[] closeDoor(String webNum,String userId,String simId,String unknowNum){
        // For the same arguments this gives exactly the same array as openDoor, because the
        // command type is not encoded here.
        return  publicOperate.linkIntArray(   Convert.hexStringToInts(webNum),
                Convert.hexStringToInts(userId),
                Convert.hexStringToInts(simId),
                Convert.hexStringToInts(unknowNum)
        );
    }


    /**
     * 任务类型指令
     * 用户id
     * 任务模式
     * 任务下载内容
     */

    public int[] createLock(String webNum,String userId,String simId,String unknowNum){
        // The four arguments are converted and joined in order, giving the same layout as
        // openDoor.
        return  publicOperate.linkIntArray(   Convert.hexStringToInts(webNum),
                Convert.hexStringToInts(userId),
                Convert.hexStringToInts(simId),
                Convert.hexStringToInts(unknowNum)
        );
    }


    /**
     * 读取开门记录
     * @param time
     * @param webNum
     * @param num
     */
    public int[] readRecord(String time,String webNum,String num){
        // Uses the same three-part layout as readStatusAndCheckTime.
        return  publicOperate.linkIntArray(Convert.hexStringToInts(time),
                Convert.hexStringToInts(webNum),
                Convert.hexStringToInts(num)
        );
    }
}
