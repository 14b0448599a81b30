package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * An optional element that its holder declares and no request fills.
 */
public class ChequeData {
}
