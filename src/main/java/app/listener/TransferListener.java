package app.listener;

import android.content.Intent;

import java.util.List;

/**
 * 交易流程监听, 由 ListenerRegistry 按事件码分发.
 */
public interface TransferListener {

    /** 0: 错误 {state, code}. */
    void onError(Intent error);

    /** 1: 检测到卡 (258 磁条, 259 接触, 260 非接, 261 M1). */
    void onCardDetected(int cardType, Intent data);

    /** 3: 多应用选择, 调用 selectApplication(序号从1开始). */
    void onSelectApplication(List<String> appNames);

    /** 4: 持卡人证件确认, 调用 confirmCerInfo. */
    void onConfirmCertInfo(String certType, String certNo);

    /** 5: 卡信息确认, 调用 confirmCardInfo. */
    void onConfirmCardInfo(Intent cardInfo);

    /** 6: 输入密码, 调用 comfirmPinpad. */
    void onRequestPinpad(boolean online, int retryTimes);

    /** 7: 联机请求, 调用 inputOnlineProcessResult. */
    void onRequestOnline(Intent data);

    /** 8: 交易结果 (513 批准, 514 拒绝, 516 失败, 519, 64257, 64261). */
    void onTransferResult(int result, Intent data);

    /** 10: 电子现金余额. */
    void onReadEcBalance(Intent balance);

    /** 11: 交易日志. */
    void onReadCardLog(Intent records);

    /** 14: 选中的AID. */
    void onSelectedAid(String aid);

    /** 流程步骤: 9 输入金额 (setAmount), 12 电子签名 (comfirmSinature), 16-22 流程暂停点. */
    void onStep(int step);
}
