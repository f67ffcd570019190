package com.ibm.storage.hw.common;

import java.io.Serializable;

/**
 * Identifies a path of a device; device layers extend it with what their paths carry.
 */
public class PathIdentification implements Serializable
{
}
