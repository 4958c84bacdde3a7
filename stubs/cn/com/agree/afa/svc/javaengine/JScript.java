package cn.com.agree.afa.svc.javaengine;

import cn.com.agree.afa.svc.javaengine.context.JavaDict;
import cn.com.agree.afa.util.ExceptionUtils;

/** Stand-in for the AFA platform: the base class of a trade, which the platform creates and executes. */
public abstract class JScript {
    protected JavaDict __REQ__;
    protected JavaDict __RSP__;

    private final Context context = new Context();
    private INode exceptionHandler;

    public JScript(JavaDict __REQ__, JavaDict __RSP__) {
        this.__REQ__ = __REQ__;
        this.__RSP__ = __RSP__;
    }

    public abstract INode execute();

    public Context getContext() {
        return context;
    }

    protected boolean canExecute(INode node) {
        return !(node instanceof EndNode);
    }

    protected void setExceptionHandler(INode handler) {
        exceptionHandler = handler;
    }

    protected INode getExceptionHandler(INode node) {
        return exceptionHandler != null ? exceptionHandler : node;
    }

    protected void log(AppLogger.LogLevel level, String message) {
        AppLogger.log(level, message);
    }

    protected void log(AppLogger.LogLevel level, Throwable e) {
        AppLogger.log(level, ExceptionUtils.toDetailString(e));
    }

    protected void logVar(AppLogger.LogLevel level, String name, Object value) {
        AppLogger.log(level, name + "=" + value);
    }

    protected void printTrace() {
        AppLogger.log(AppLogger.LogLevel.INFO, "__REQ__=" + __REQ__);
    }

    protected void gatherStat(String name, String desc, int type, long startTime) {
        AppLogger.log(AppLogger.LogLevel.INFO, "统计 " + name + " " + desc + " 结束类型=" + type
            + " 耗时=" + (System.currentTimeMillis() - startTime) + "毫秒");
    }

    protected void gatherStat(String name, String desc, long startTime, String error) {
        AppLogger.log(AppLogger.LogLevel.ERROR, "统计 " + name + " " + desc + " 耗时="
            + (System.currentTimeMillis() - startTime) + "毫秒 错误=" + error);
    }

    /** The trade's context, made with the trade. */
    public static class Context {
        private final long creationTime = System.currentTimeMillis();

        public long getCreationTime() {
            return creationTime;
        }
    }
}
