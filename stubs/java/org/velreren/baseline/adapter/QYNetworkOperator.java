/*
 * Replacement of the maker's HTTP library (not served): the operator handed to NetworkManager.
 * This replacement needs nothing from it.
 */
package org.velreren.baseline.adapter;

public class QYNetworkOperator {
}
