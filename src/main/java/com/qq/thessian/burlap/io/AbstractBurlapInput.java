/*
 * Makes Burlap input readers a kind of Hessian input, adding no members.
 */
package com.qq.thessian.burlap.io;

import com.qq.thessian.io.AbstractHessianInput;

abstract public class AbstractBurlapInput extends AbstractHessianInput {
}
