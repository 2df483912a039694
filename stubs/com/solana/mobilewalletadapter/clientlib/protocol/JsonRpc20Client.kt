/*
 * Stand-in for the Mobile Wallet Adapter client's JSON-RPC 2.0 transport
 * (com.solana.mobilewalletadapter.clientlib.protocol), which the registry does not serve: only
 * the remote error that a wallet returns, with its code.
 */
package com.solana.mobilewalletadapter.clientlib.protocol

class JsonRpc20Client {
    class JsonRpc20RemoteException(val code: Int, message: String) : Exception(message)
}
