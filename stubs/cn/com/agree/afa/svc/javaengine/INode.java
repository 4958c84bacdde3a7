package cn.com.agree.afa.svc.javaengine;

/** Stand-in for the AFA platform: a step or node of a trade, which returns the node to run next. */
public interface INode {
    INode execute();
}
