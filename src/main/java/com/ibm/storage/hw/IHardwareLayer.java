package com.ibm.storage.hw;

import java.rmi.Remote;

/**
 * Remote interfaces that provide hardware layer functionality.
 */
public interface IHardwareLayer extends Remote, IHardwareMapping, IHardwareInterfaces {
}
