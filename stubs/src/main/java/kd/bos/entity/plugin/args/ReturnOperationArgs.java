// Stand-in for the host platform (kd.bos): the last step of an operation.
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
