package com.mivotro.vbroker.CORBA;

/**
 * Options of the ORB's bind calls; bind is not provided, so it carries none.
 */
public class BindOptions {
}
