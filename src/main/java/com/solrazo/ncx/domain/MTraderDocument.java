package com.solrazo.ncx.domain;

import java.io.Serializable;

/**
 * Base of every domain object handed to an AsyncResponse. Serializable so documents can travel
 * in a Bundle.
 */
public abstract class MTraderDocument implements Serializable {
}
