/*
 * Prints each logged value to standard output with println, except exceptions, whose stack trace
 * printStackTrace writes to standard error.
 */
package wfr.com;

public class WFRProfile {
  public static void log(int i){
    System.out.println(i);
  }
  
  

  public static void log(String i){
    System.out.println(i);
  }


  public static void log(long i){
    System.out.println(i);
  }
  

  public static void log(double i){
    System.out.println(i);
  }
   

  public static void log(Exception i){
    i.printStackTrace();
  }
  
  public static void log(Object o){
    System.out.println(o);
  }
}
