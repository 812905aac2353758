package com.zenvavo.laurene.ui.view;

/**
 * A keypad button that carries a calculator key code.
 */
public interface CalculatorKeyButton {
    int getKeyCode();
}
