/*
 * Returns the numeric character code of the first character of the first argument as a decimal
 * string, for example "A" gives "65". describe supplies the function's metadata markup.
 */
package BelvoVik;

public class AsciiFunction extends StringFunction implements Describable
{
public String describe()
{
    return    "<rsb:info title='ASCII(character_expression)'" +
              " desc='Returns the ASCII code value of the left-most character of the character expression.'>" +
              "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
              "<input name='character_expression' desc='The character expression.' req='true' />" +
              "<output desc='The ASCII code value of the left-most character of the character expression.' xs:type='int'/>" +
              "</rsb:info>";
}

@Override
public String evaluate(String[] args) throws OperationException
{
    // A missing, null or empty argument yields "0".
    if (args.length > 0 && args[0] != null && args[0].length() > 0)
    {
        char ch = args[0].charAt(0);
        // The cast to int comes before the string concatenation, so the result is the UTF-16 code
        // unit, which can be above 127, e.g. "é" gives "233".
        return (int) ch+"";
    }
    else
        return "0";
}

}
