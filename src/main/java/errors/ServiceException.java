/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package errors;

/**
 * 服务异常: 服务未初始化或版本异常时抛出.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
