package com.ibm.storage.hw.common;

import java.io.Serializable;

/**
 * Identifies a volume of a device; device layers extend it with what their volumes carry.
 */
public class VolumeIdentification implements Serializable
{
}
