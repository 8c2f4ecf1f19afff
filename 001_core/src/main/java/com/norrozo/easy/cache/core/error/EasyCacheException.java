/*
 * Unchecked exception that keeps its message both in the superclass and in its own field.
 */
package com.norrozo.easy.cache.core.error;

public class EasyCacheException extends RuntimeException{
    private final String msg;

    public EasyCacheException(String msg){
        super(msg);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
