/*
 * Runs a two-step transaction script. The first step calls a platform component for image
 * information and stores its single output under "jsonStr" in __RSP__. The second step packs that
 * value into an HTTP 200 response with a JSON content type and stores the packed result under
 * "__SNDPCK__". execute drives the steps as a chain of INode objects, and each step in turn drives
 * its own chain of nodes while canExecute allows. A step that suspends is remembered in startStep
 * so that a later execute call resumes there instead of starting over. The steps share data only
 * through __RSP__, so Step3 depends on Step2 having written "jsonStr" first.
 */
package quanoRia.queryImageTemplate;

import cn.com.agree.afa.jcomponent.GlobalErrorHolder;
import cn.com.agree.afa.svc.javaengine.AppLogger;
import cn.com.agree.afa.svc.javaengine.EndNode;
import cn.com.agree.afa.svc.javaengine.INode;
import cn.com.agree.afa.svc.javaengine.JScript;
import cn.com.agree.afa.svc.javaengine.TCResult;
import cn.com.agree.afa.svc.javaengine.context.JavaDict;
import cn.com.agree.afa.util.ExceptionUtils;

import java.util.List;

import tc.platform.P_HttpCodec;
import tc.platform.k8s.P_Communication;

public class TqueryImageTemplate extends JScript {
    /**
     * Stays null until the first execute call, which sets it to a new Step2; a suspending step
     * overwrites it with itself so the next execute call resumes that step.
     */
    protected INode startStep;

    /**
     * Set only on the first execute call, so the script time logged at the end also covers any
     * time spent suspended.
     */
    protected long startTime;

    public TqueryImageTemplate(JavaDict __REQ__, JavaDict __RSP__) {
        super(__REQ__, __RSP__);
    }

    /**
     * Builds a fresh step for a step number; any id other than 2 or 3 yields null.
     */
    protected INode getNextStep(int id) {
        INode step = null;
        switch (id) {
            case 2:
                step = new Step2();
                break;

            case 3:
                step = new Step3();
                break;

        }
        return step;
    }

    /**
     * The first call sets up and starts Step2, while a later call after suspension resumes the
     * stored step. Each step's return value becomes the next node until canExecute stops the loop.
     */
    @Override
    public synchronized INode execute() {
        String uuid = __REQ__.getStringItem("__UUID__", "");
        if (startStep == null) {
            startTime = System.currentTimeMillis();
            __REQ__.setItem("__TRADENAME__", "查询镜像模版信息");
            log(AppLogger.LogLevel.INFO, "log start:" + uuid);
            log(AppLogger.LogLevel.INFO, "开始交易  queryImageTemplate:查询镜像模版信息");
            printTrace();
            if (__REQ__.getStringItem("__SESSION_ID__") != null) {
                log(AppLogger.LogLevel.INFO,
                    "渠道请求ID:" + __REQ__.getStringItem("__SESSION_ID__") + "," + "线程名:" + __REQ__.getStringItem("__THREAD_NAME__") + ","
                        + "本机地址:" + __REQ__.getStringItem("__LOCAL_IP__"));
            }
            startStep = new Step2();
        } else {
            log(AppLogger.LogLevel.INFO, "唤醒交易");
        }
        INode curNode = startStep;
        while (canExecute(curNode)) {
            curNode = curNode.execute();
        }

        // A suspended run skips the timing logs and timing items, so they are recorded only once,
        // when the transaction really ends.
        if (curNode == EndNode.SUSPEND_END) {
            log(AppLogger.LogLevel.INFO, "挂起交易");
        } else {
            log(AppLogger.LogLevel.INFO, "结束交易 queryImageTemplate");
            long endTime = System.currentTimeMillis();
            long scriptExecutedTime = endTime - startTime;
            // Measured from the context's creation time rather than startTime, so this figure also
            // includes the time before the script began.
            long appExecutedTime = endTime - this.getContext().getCreationTime();
            log(AppLogger.LogLevel.INFO, "脚本执行时间:" + scriptExecutedTime + "毫秒");
            log(AppLogger.LogLevel.INFO, "交易处理时间:" + appExecutedTime + "毫秒");
            __REQ__.setItem("__SCRIPT_EXECUTED_TIME__", scriptExecutedTime);
            __REQ__.setItem("__APP_EXECUTED_TIME__", appExecutedTime);
        }

        // If the loop stops on a node that is not an EndNode, the caller still receives
        // EXCEPTION_END.
        if (curNode instanceof EndNode) {
            return curNode;
        } else {
            return EndNode.EXCEPTION_END;
        }
    }

    /**
     * Fetches image information, then hands over to Step3 when its nodes end with end type 0 or 1.
     */
    protected class Step2 implements INode {
        protected INode startNode;
        protected long startTime;

        @Override
        public INode execute() {
            // startNode is non-null only when this step is resumed after a suspension. The
            // exception handler is cleared on the first entry so that no handler from earlier code
            // leaks into this step.
            if (startNode == null) {
                startTime = System.currentTimeMillis();
                log(AppLogger.LogLevel.valueOf(2), "Step2 查询镜像模版信息");

                startNode = new Node1();
                setExceptionHandler(null);
            }

            INode curNode = startNode;
            while (canExecute(curNode)) {
                curNode = curNode.execute();
            }

            if (curNode == EndNode.SUSPEND_END) {
                // Records this step as the resume point, so the next TqueryImageTemplate.execute
                // call re-enters here with startNode kept.
                startStep = this;
                return curNode;
            }
            if (curNode instanceof EndNode) {
                gatherStat("Step2", "查询镜像模版信息", ((EndNode) curNode).getType(), startTime);
            }
            // End types 0 and 1 both lead to Step3. Any other end type, or a node that is not an
            // EndNode, is returned unchanged to the outer loop.
            if (curNode instanceof EndNode) {
                switch (((EndNode) curNode).getType()) {
                    case 0:
                        return getNextStep(3);

                    case 1:
                        return getNextStep(3);

                    default:
                        break;
                }
            }
            return curNode;
        }

        private class Node1 implements INode {

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step2_Node1 开始");
                return new Node2();
            }

        }

        /**
         * Registers Node4 as the default exception handler before the component call, so Node5 can
         * fall back to it.
         */
        private class Node2 implements INode {

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step2_Node2 默认逻辑错误委托");
                setExceptionHandler(new Node4());
                log(AppLogger.LogLevel.valueOf(2), "将默认异常委托到Node4节点");
                return new Node5();
            }

        }

        private class Node3 implements INode {

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step2_Node3 正常结束");
                return EndNode.NORMAL_END;
            }

        }

        /**
         * Clears the handler so the failure path does not stay registered, then ends the step with
         * EXCEPTION_END.
         */
        private class Node4 implements INode {

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step2_Node4 失败结束");
                setExceptionHandler(null);
                return EndNode.EXCEPTION_END;
            }

        }

        /**
         * Calls the image-info component and chooses the next node from its status and its output
         * count.
         */
        private class Node5 implements INode {
            private long startTime;

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step2_Node5 获取镜像信息");
                startTime = System.currentTimeMillis();
                try {
                    TCResult __TRET__ = P_Communication.P_getImagesInfo();
                    if (__TRET__ == null) {
                        log(AppLogger.LogLevel.ERROR, "技术组件返回值不能为空");
                        gatherStat("Step2_Node5", "获取镜像信息", startTime, "技术组件返回值不能为空");
                        return getExceptionHandler(new Node4());
                    }
                    int ret = __TRET__.getStatus();
                    log(AppLogger.LogLevel.valueOf(2), "逻辑返回值=" + ret);

                    // A returned error code or message is recorded globally even when the status
                    // later counts as success.
                    if (__TRET__.getErrorCode() != null || __TRET__.getErrorMsg() != null) {
                        GlobalErrorHolder.setGlobalError("D", __TRET__.getErrorCode(), __TRET__.getErrorMsg());
                    }

                    List<?> outputParams = __TRET__.getOutputParams();
                    // A null output list skips storing "jsonStr" entirely. A non-null list must
                    // hold exactly one value; for example, a list of two values takes the
                    // exception-handler path before the status is checked.
                    if (outputParams != null) {
                        if (outputParams.size() != 1) {
                            log(AppLogger.LogLevel.ERROR, "出参的实参个数与形参个数不一致");
                            gatherStat("Step2_Node5", "获取镜像信息", startTime, "出参的实参个数与形参个数不一致");
                            return getExceptionHandler(new Node4());
                        }
                        __RSP__.setItem("jsonStr", outputParams.get(0));
                        logVar(AppLogger.LogLevel.valueOf(4), "出参0", outputParams.get(0));
                    }

                    gatherStat("Step2_Node5", "获取镜像信息", ret, startTime);

                    // Only status 1 leads to Node3 and a normal end; any other status, for example
                    // 0, goes to whatever getExceptionHandler returns for a new Node4.
                    switch (ret) {
                        case 1:
                            return new Node3();
                        default:
                            return getExceptionHandler(new Node4());
                    }
                } catch (Throwable __E__) {
                    gatherStat("Step2_Node5", "获取镜像信息", startTime, ExceptionUtils.toDetailString(__E__));
                    GlobalErrorHolder.setGlobalError("E", "ACMP0E001", __E__.toString());
                    log(AppLogger.LogLevel.ERROR, __E__);
                    // When no handler node comes back, the original throwable is rethrown wrapped
                    // in a RuntimeException, which stops the node loop.
                    INode node = getExceptionHandler(new Node4());
                    if (node == null) {
                        throw new RuntimeException(__E__.getMessage(), __E__);
                    } else {
                        return node;
                    }
                }
            }

        }

    }

    /**
     * Packs the HTTP response from the JSON text that Step2 left in __RSP__.
     */
    protected class Step3 implements INode {
        protected INode startNode;
        protected long startTime;

        @Override
        public INode execute() {
            if (startNode == null) {
                startTime = System.currentTimeMillis();
                log(AppLogger.LogLevel.valueOf(2), "Step3 拼包");

                // Uses the same first-entry and resume logic as Step2, and also clears any handler
                // left over from Step2.
                startNode = new Node1();
                setExceptionHandler(null);
            }

            INode curNode = startNode;
            while (canExecute(curNode)) {
                curNode = curNode.execute();
            }

            if (curNode == EndNode.SUSPEND_END) {
                startStep = this;
                return curNode;
            }
            // Reports a fixed value of 1 instead of the end node's type, and it reports after
            // either a normal or an exception end.
            gatherStat("Step3", "拼包", 1, startTime);
            return curNode;
        }

        private class Node1 implements INode {

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step3_Node1 开始");
                return new Node2();
            }

        }

        private class Node2 implements INode {

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step3_Node2 默认逻辑错误委托");
                // Installs Step3's own Node4 as the default handler for the packing call.
                setExceptionHandler(new Node4());
                log(AppLogger.LogLevel.valueOf(2), "将默认异常委托到Node4节点");
                return new Node5();
            }

        }

        private class Node3 implements INode {

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step3_Node3 正常结束");
                return EndNode.NORMAL_END;
            }

        }

        /**
         * Failure terminal for Step3; it clears the handler and returns EXCEPTION_END.
         */
        private class Node4 implements INode {

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step3_Node4 失败结束");
                setExceptionHandler(null);
                return EndNode.EXCEPTION_END;
            }

        }

        /**
         * Builds the five packResponse arguments, logs each one, then applies the same result
         * checks as Step2's Node5.
         */
        private class Node5 implements INode {
            private long startTime;

            @Override
            public INode execute() {
                log(AppLogger.LogLevel.valueOf(2), "Step3_Node5 HTTP响应报文拼包");
                startTime = System.currentTimeMillis();
                try {
                    String statusCode = "200";
                    logVar(AppLogger.LogLevel.valueOf(4), "入参0", statusCode);
                    JavaDict header = new JavaDict("content-type", "application/json");
                    logVar(AppLogger.LogLevel.valueOf(4), "入参1", header);
                    // The cast expects Step2 to have stored a String. Any other type raises
                    // ClassCastException, which the catch below sends to the handler path.
                    String body = (String) __RSP__.getItem("jsonStr");
                    logVar(AppLogger.LogLevel.valueOf(4), "入参2", body);
                    String charset = "utf-8";
                    logVar(AppLogger.LogLevel.valueOf(4), "入参3", charset);
                    // No explicit status message is passed, so packResponse receives null for it.
                    String statusMsg = null;
                    logVar(AppLogger.LogLevel.valueOf(4), "入参4", statusMsg);
                    TCResult __TRET__ = P_HttpCodec.packResponse(statusCode, header, body, charset, statusMsg);
                    if (__TRET__ == null) {
                        log(AppLogger.LogLevel.ERROR, "技术组件返回值不能为空");
                        gatherStat("Step3_Node5", "HTTP响应报文拼包", startTime, "技术组件返回值不能为空");
                        return getExceptionHandler(new Node4());
                    }
                    int ret = __TRET__.getStatus();
                    log(AppLogger.LogLevel.valueOf(2), "逻辑返回值=" + ret);

                    if (__TRET__.getErrorCode() != null || __TRET__.getErrorMsg() != null) {
                        GlobalErrorHolder.setGlobalError("D", __TRET__.getErrorCode(), __TRET__.getErrorMsg());
                    }

                    List<?> outputParams = __TRET__.getOutputParams();
                    if (outputParams != null) {
                        if (outputParams.size() != 1) {
                            log(AppLogger.LogLevel.ERROR, "出参的实参个数与形参个数不一致");
                            gatherStat("Step3_Node5", "HTTP响应报文拼包", startTime, "出参的实参个数与形参个数不一致");
                            return getExceptionHandler(new Node4());
                        }
                        // The packed response ends up in __RSP__ under "__SNDPCK__"; when the
                        // output list is null, nothing is stored.
                        __RSP__.setItem("__SNDPCK__", outputParams.get(0));
                        logVar(AppLogger.LogLevel.valueOf(4), "出参0", outputParams.get(0));
                    }

                    gatherStat("Step3_Node5", "HTTP响应报文拼包", ret, startTime);

                    // As in Step2, status 1 is the only successful outcome; every other value goes
                    // to the exception handler.
                    switch (ret) {
                        case 1:
                            return new Node3();
                        default:
                            return getExceptionHandler(new Node4());
                    }
                } catch (Throwable __E__) {
                    gatherStat("Step3_Node5", "HTTP响应报文拼包", startTime, ExceptionUtils.toDetailString(__E__));
                    GlobalErrorHolder.setGlobalError("E", "ACMP0E001", __E__.toString());
                    log(AppLogger.LogLevel.ERROR, __E__);
                    // Same fallback as Step2: without a handler node, the throwable escapes
                    // wrapped in a RuntimeException.
                    INode node = getExceptionHandler(new Node4());
                    if (node == null) {
                        throw new RuntimeException(__E__.getMessage(), __E__);
                    } else {
                        return node;
                    }
                }
            }

        }

    }
}
