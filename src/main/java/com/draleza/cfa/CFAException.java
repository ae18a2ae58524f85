/*
 * Carries a message and, optionally, the exception that caused it, which toString appends after
 * the message.
 */
package com.draleza.cfa;

/**
 * The CFAException is thrown in the event of a Draleza CFA error.
 * The Exception may be due to an originating exception
 * in which case the originating exception can be accessed.
 */

public class CFAException extends Exception 
{
  /**
   * Stored apart from Throwable's cause, so getCause does not return it; callers use
   * getOriginatingException.
   */
  Exception origException;

  private void initFields() 
  {
    origException = null;
  }

  /**
   * Creates an exception with the given message.
   */
  public CFAException(String pMessage)
  {
    super(pMessage);
    initFields();
  }

  /**
   * Creates an exception with the given message and an originating exception. 
   * The originating exception is kept with this one, and can be accessed later.
   */
  public CFAException(String pMessage, Exception pOrigException)
  {
    super(pMessage);
    initFields();
    origException = pOrigException;
  }

  public Exception getOriginatingException()
  {
    return origException;
  }

  public String toString()
  {
    String result;
    if (origException == null) {
      result = super.toString();
    } else {
      // With a cause, the text is this exception's own toString, then " : Originating Exception
      // was ", then the cause's toString.
      result = super.toString() + " : Originating Exception was " + origException.toString();
    }
    return result;
  }
}
