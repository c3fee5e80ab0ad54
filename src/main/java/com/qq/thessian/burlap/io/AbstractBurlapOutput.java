/*
 * Makes Burlap output writers a kind of Hessian output, adding no members.
 */
package com.qq.thessian.burlap.io;

import com.qq.thessian.io.AbstractHessianOutput;

abstract public class AbstractBurlapOutput extends AbstractHessianOutput {
}
