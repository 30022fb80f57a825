/*
 * Groups three EncryptedField values with a mask, a key string and an icon id, and lets callers
 * reach the three fields by index.
 */
package it.pelnovex.passwordid.entry;

public final class FieldGroup
{
  
	public int mask;
  
  protected String key=null;
  
  /**
   * Maps 0, 1 and 2 to first, second and third; any other index returns null instead of throwing.
   */
  public final EncryptedField getField(int i)
  {
    EncryptedField result;
    
    switch (i)
    {
    case 0:
      result = this.first;
      break;
    case 1:
      result = this.second;
      break;
    case 2:
      result = this.third;
      break;
    default:
      result = null;
    }
    
    return result;
  }

  public EncryptedField first;

  public EncryptedField second;
  
  public final String getKey()
  {
    return key;
  }
  
  public final void setKey(String key)
  {
	  this.key = key;
  }

  public EncryptedField third;

  public int iconId = 0;
}
