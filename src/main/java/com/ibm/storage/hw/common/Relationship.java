package com.ibm.storage.hw.common;

import java.io.Serializable;

/**
 * A relationship between a resource volume and its clone; device layers extend it with what their
 * relationships carry.
 */
public class Relationship implements Serializable
{
}
