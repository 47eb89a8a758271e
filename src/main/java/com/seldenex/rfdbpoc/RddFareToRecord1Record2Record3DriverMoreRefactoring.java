/*
 * Links published fare text lines to their rule records with Spark, then checks the linked results
 * against advance-purchase rules over a range of day offsets. The constructor stores the fare and
 * rule line RDDs and reads the tariff cross-reference file. link() runs doLink only for indicator
 * 'I'. doLink collects the cross-reference into a map and joins each fare with grouped Record1
 * lines on a composite text key. Each fare is then matched against broadcast Record2 lines and
 * Record3 objects. Either doAPLocationAndPerTravelDateRange overload takes that linked RDD, pairs
 * it with every day offset and keeps the pairs that pass the advance-purchase filter.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;
import com.aa.rpt.faresAndRulesLinking.Record2ToFareAndRecord1MatchingFunctions;
import com.aa.rpt.faresAndRulesPostLinking.AdvancedPurchase;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

@SuppressWarnings( { "rawtypes", "unchecked", "unused" } ) //keep eclipse quiet about generic use
public class RddFareToRecord1Record2Record3DriverMoreRefactoring 
{
    private static Logger logger = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() );
    
    private SparkSession sparkSession;
    // Used on the driver to broadcast the Record2 and Record3 maps and to parallelize the
    // day-offset lists.
    private JavaSparkContext sparkContext;
    // Holds only 'I' or 'D', because the constructor rejects anything else before any field is
    // assigned.
    private char internationalOrDomesticIndicator;
    private JavaRDD< String > fareXrefRdd;
    private JavaRDD< String > rulesRdd;
    private JavaRDD< String > faresRdd;
    // Static and reassigned on every doLink call, so a later call replaces the map built by an
    // earlier one. The lambdas receive the map as a parameter, so it is serialized with their
    // closures.
    private static  Map<Integer, Integer> fareToRuleXRef;

    static
    {
        logger.info( "Completed initializing logger" );
    }
   
    public RddFareToRecord1Record2Record3DriverMoreRefactoring( JavaRDD<String> faresTextRdd
            , JavaRDD<String> rulesTextRdd
            , String fareTariffNumberToRuleTariffNumberXrefFilename
            , char internationalOrDomesticIndicator
            , SparkSession sparkSession
            , JavaSparkContext sparkContext
            )
        throws RuntimeException
    {
        
        //Must pass in Spark context etc...
        
        if ((internationalOrDomesticIndicator != 'I') && (internationalOrDomesticIndicator != 'D'))
        {
            // The comparison is case-sensitive, so a lowercase 'i' or 'd' is rejected as well.
            throw new RuntimeException("4th param must be either D or I");  
        }
        this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;
        
        this.sparkSession = sparkSession;
        
        this.sparkContext = sparkContext;
        
        //xref is loaded regardless of indicator
        fareXrefRdd = 
            new SparkHelper().getRddOfStrings( fareTariffNumberToRuleTariffNumberXrefFilename )        ;
        
        rulesRdd = rulesTextRdd;
        
        faresRdd = faresTextRdd;

    }
    
    private JavaRDD<PublishedFareAndRules> doLink( 
            JavaRDD< String > fareXrefRdd
            , JavaRDD<String > rulesRdd
            , JavaRDD<String> faresRdd
            , LocalDate linkAsOfDate
                )
    {
        
        // A single mapper instance is captured by every lambda below, so it is shipped to the
        // executors inside their closures.
        LineMapper lm = new LineMapper();
        
        // The whole cross-reference is collected to the driver first, because both fare key
        // functions need it. With duplicate fare tariff numbers the last entry collected wins:
        // lines mapping tariff 21 to 101 and then to 105 leave 21 -> 105.
        fareToRuleXRef = 
            fareXrefRdd.
                map( (Function<String, FareToRuleCrossReference> & Serializable) (String input) -> 
                    {
                        return lm.mapFareToRuleCrossReference( input );
                    } 
                ).collect().stream()
                .collect( Collectors.toMap( (FareToRuleCrossReference xref) -> xref.getFareTariffNumber()
                        , (FareToRuleCrossReference xref) -> xref.getRuleTariffNumber() 
                        , (earlier, later) -> later
                        )
                )
            ;
        
        // Record1 lines stay as text grouped under the same key layout that
        // createJavaPairRDDofRecord1KeyWithFare builds for fares, so the join below can pair them.
        // The Record2 broadcast that follows has no merge function in toMap, which is safe because
        // groupBy already yields one entry per key.
        JavaPairRDD<String, List<String>> record1PairRdd =
            rulesRdd.filter( extractRecord1Data() )
                .groupBy( getRecord1Key() ).mapToPair( convertIterableStringToRddPairOfListString() )
                ;
            
        //Record2 lines grouped by key and broadcast to the executors
        Broadcast<Map<String,List<String>>> record2MapbroadcastVar = sparkContext.broadcast(
                    rulesRdd
                    .filter( extractRecord2Data() )
                    .groupBy( getRecord2Key() )
                    .map( convertIterableStringToMapOfListString2() )
                    .collect().stream()
                    .collect( Collectors.toMap( (Tuple2<String, List<String>> tupleStringListString) -> tupleStringListString._1
                        , (Tuple2<String, List<String>> tupleStringListString) -> tupleStringListString._2 
                        ) 
                    )
        )
        
        ;
                
        //Record3s grouped by category and table number and broadcast to the executors
        Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar = sparkContext.broadcast(
            rulesRdd
                .filter( extractRecord3Data() )
                .map( (Function<String, Record3> & Serializable) (String input) -> 
                          {
                              // Record3 lines are parsed on the executors before grouping, so the
                              // broadcast holds parsed objects. Record2 lines stay as text and are
                              // parsed again for each fare.
                              return lm.mapRecord3( input );
                          } 
                )
                .groupBy( getRecord3Key() )
                .map( convertIterableRecord3ToListRecord3() )
                .collect()
                .stream()
                .collect( Collectors.toMap( (Tuple2<String, List<Record3>> tupleStringListRecord3) -> tupleStringListRecord3._1
                        , (Tuple2<String, List<Record3>> tupleStringListRecord3) -> tupleStringListRecord3._2 
                    ) 
                )
        )
        ;

        // The join is an inner join, so a fare whose key has no Record1 group is dropped here. A
        // fare that joins but matches no Record1 is removed by the final filter. Both fare key
        // functions read fixed substrings up to offset 44, so every line that survives the "PIT"
        // filter must be at least 44 characters long.
        return
            faresRdd
                    .filter( getFareData() )
                .mapToPair( createJavaPairRDDofRecord1KeyWithFare( fareToRuleXRef ) )

        .join(
            record1PairRdd
                    )
        .mapToPair( 
                  
                createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1( fareToRuleXRef ) 
        )
        .map( linkFareToRecord1Record2Record3(linkAsOfDate, lm, record2MapbroadcastVar, record3MapbroadcastVar, fareToRuleXRef) )
        //keep only fares linked to a Record1
        .filter( (Function<PublishedFareAndRules, Boolean> & Serializable) input -> input.getRecord1() != null )
        ;

    }

    private Function< // return type of lambda
                    String
                    , Boolean 
                    > getFareData() // name of method
    {
        // Any line that does not begin with the exact prefix "PIT" is treated as a fare line,
        // including lines of other kinds.
        return (Function<String, Boolean> & Serializable) (String line) -> 
                          {

                                return ( ! line.startsWith( "PIT" ) )  
                                  ;
                          } 
        ;    
    }

    private Function<
                Tuple2<String, Tuple2<String, List<String>>>
                , PublishedFareAndRules
                > linkFareToRecord1Record2Record3
    ( LocalDate linkAsOfDate
        , LineMapper lm
        , Broadcast<Map<String, List<String>>> record2MapbroadcastVar
        , Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar
        , Map<Integer, Integer> fareToRuleXRef  ) 
    {
        // Runs once per joined fare. Only the value of the pair is read: the fare text and its
        // list of Record1 lines. The Record2 key in the pair is recomputed from the parsed fare.
        return (Function<Tuple2<String, Tuple2<String, List<String>>>, PublishedFareAndRules> & Serializable) ( Tuple2<String, Tuple2<String, List<String>>> frs ) ->
          {
              PublishedFare fare = lm.mapInternationalFare( frs._2._1 );

              // Falls back to 0 when the fare tariff is not in the cross-reference. This mirrors
              // the value the key functions used, so the Record2 lookup below uses the same tariff
              // that the join used.
              int ruleTariffNumber = getRuleTariffNumber(fare.getTariffNumber(), fareToRuleXRef );
                      
              // Set before matching, because the Record2 key and the matching functions read the
              // rule tariff from the fare.
              fare.setRuleTariffNumber( ruleTariffNumber );
              
              // Tie in record1, lowest sequence number match
              Optional<Record1> record1Optional = 
                        frs._2._2.stream()
                        .map(r1s -> lm.mapRecord1(r1s))
                        .filter( r1 -> Record1ToFareMatchingFunctions.performMatching(fare, r1, linkAsOfDate) )
                        .min(Comparator.comparing( Record1::getSequenceNumber ) )
              ;
                  
              // The Record1 chosen above is the lowest sequence number among the group's lines
              // that performMatching accepts for the as-of date. For example, if sequences 2000
              // and 1000 both match, 1000 is kept.
              PublishedFareAndRules fr = new PublishedFareAndRules();
              fr.setFare( fare );
              
              // When no Record1 matches, the result keeps a null Record1, and the last filter in
              // doLink removes it.
              if( record1Optional.isPresent() ) 
              {
                  fr.setRecord1(record1Optional.get() );
              }
              
              //now, tie in Record2 & Record3
              String record2Key =  fare.getCarrierCode() + fare.getRuleNumber() + fare.getRuleTariffNumber();
                  
              // The key joins the carrier, rule number and rule tariff with no separators,
              // matching the layout of getRecord2Key. A key with no Record2 group returns null.
              List<String> r2List = record2MapbroadcastVar.getValue().get(record2Key);
              // Record2 is only tried after a Record1 was found, because the Record2 matching
              // receives the whole result, including its Record1.
              if(r2List != null && r2List.size() > 0 && fr.getRecord1() != null)
              {
                  Optional<Record2> record2Optional = r2List.stream()
                          .map(line -> lm.mapRecord2(line))
                          .filter(r2 -> {
                              return Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2, linkAsOfDate);
                              })
                           .min(Comparator.comparing(Record2::getSequenceNumber));

                  // As with Record1, the lowest sequence number wins among the matching Record2s.
                  if (record2Optional.isPresent())
                  {
                      Record2 rec2 = record2Optional.get();
                      
                      fr.setRecord2(rec2);
                      
                      // Record3s are resolved from the chosen Record2 against the broadcast map.
                      // When the lookup returns null, the Record2 keeps whatever list it already
                      // had.
                      List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2, record3MapbroadcastVar.getValue());
                      if(rec3List != null)
                      {
                          rec2.setRecord3List(rec3List);
                      }
                  }
              }
              
              return fr;
          }
        ;        
    }

    private PairFunction< // our return type:
                Tuple2<String, Tuple2<String, List<String>>> //fareAndFareRecord1s
                , String //record2Key 
                , Tuple2<String, List<String>> //fareAndFareRecord1s
                > createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1( Map<Integer, Integer> fareToRuleXRef ) 
    {
        // Re-keys each joined pair by Record2 key while keeping the fare text and its Record1
        // lines together as the value.
        return (PairFunction<Tuple2<String, Tuple2<String,List<String>>>, String, Tuple2<String,List<String>>> & Serializable) (Tuple2<String, Tuple2<String,List<String>>> frsp) ->
        {
            
            String fareString = frsp._2._1;
            
            int ruleTariffNumber = 0;
            
            // The first three characters hold the fare tariff. They are trimmed and parsed, so
            // "021" becomes 21. Non-numeric text throws NumberFormatException and fails the task.
            int tariffNumber = Integer.valueOf(fareString.substring(0,3).trim());

            if( fareToRuleXRef.containsKey( tariffNumber ) )
            {                  
                ruleTariffNumber = fareToRuleXRef.get( tariffNumber );
            }
            
            // Uses substrings 3-6 and 40-44 plus the rule tariff, in the same order as
            // getRecord2Key uses 5-8, 8-12 and the tariff. The tariff is appended as an int
            // without leading zeros, so tariff 21 gives "...21" on both sides.
            String record2Key = fareString.substring(3,6).trim() 
                + fareString.substring(40,44).trim()
                + String.valueOf( ruleTariffNumber);
            
            return
                    new Tuple2<>(  record2Key
                            , new Tuple2<String,List<String>>( fareString, frsp._2._2 ) 
                    )
            ;
            
        }
        ;
    }
    
    private PairFunction<String, String, String>
        createJavaPairRDDofRecord1KeyWithFare( Map<Integer, Integer> fareToRuleXRef ) 
    {
        // Keys each fare line so that it lines up with the groups from getRecord1Key. The fare's
        // 3-6, 20-28 and 40-44 correspond to the rule line's 5-8, 12-20 and 8-12, followed by the
        // rule tariff.
        return (PairFunction<String, String, String> & Serializable)
                (String f) -> 
                      {
                          int ruleTariffNumber = 0;
                          
                          // An absent cross-reference entry leaves the rule tariff at 0, so the
                          // key then only meets Record1 lines whose tariff field parses to 0.
                          int tariffNumber = Integer.valueOf(f.substring(0,3).trim());

                          if( fareToRuleXRef.containsKey( tariffNumber ) )
                          {                  
                              ruleTariffNumber = fareToRuleXRef.get( tariffNumber );
                          }
                          
                          return
                            new Tuple2<String, String>(
                              f.substring(3,6).trim() 
                              + f.substring(20,28).trim()
                              + f.substring(40,44).trim()
                              + String.valueOf( ruleTariffNumber)
                              , f 
                              );
                    }
                ;
    }

    private Function<Record3, String> getRecord3Key() 
    {
        return (Function<Record3, String> & Serializable) (Record3 r3) -> 
            { 
             // The two values are concatenated without a separator.
             return r3.getCategoryNumber() + r3.getTableNumber();
            }
        ;    
    }

    private Function<String, Boolean> extractRecord3Data() 
    {
        return (Function<String, Boolean> & Serializable) (String line) -> 
            { 

                // Keeps lines beginning with "3" whose characters 2-5 are exactly "005".
                return line.startsWith( "3" )
                        && line.substring( 2, 5 ).equals( "005" )
                  ;
            } 
        ;    
    }

    private Function<Tuple2<String, Iterable<Record3>>, Tuple2<String, List<Record3>>>
        convertIterableRecord3ToListRecord3() 
    {
        return (Function<Tuple2<String, Iterable<Record3>>, Tuple2<String, List<Record3>>> & Serializable) (Tuple2<String, Iterable<Record3>> ir3) -> 
            { 
                // Copies the grouped Iterable into an ArrayList so the value has the List type
                // that the broadcast map declares.
                List<Record3> r3List = new ArrayList<Record3>();
                ir3._2.forEach( (Record3 r3) -> r3List.add(r3) );

                return new Tuple2<String, List<Record3>>(ir3._1,r3List); 
            }
        ;    
    }

    private Function<String, String> getRecord2Key() 
    {
        return (Function<String, String> & Serializable) (String line) -> 
            { 
                // Built from 5-8, then 8-12, then the parsed tariff from 2-5. For example, tariff
                // field " 21" becomes 21, so this key lines up with the fare-side key in
                // createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1.
                return line.substring( 5, 8).trim() + line.substring( 8, 12).trim()
                + Integer.valueOf(line.substring( 2, 5).trim() ); //rule tariff number
            } 
        ;    
    }

    private Function<String, Boolean> extractRecord2Data() 
    {
        return (Function<String, Boolean> & Serializable) (String line) -> 
            { 
                // Keeps lines beginning with "2" whose characters 12-15 are exactly "005".
                return line.startsWith("2") && line.substring( 12, 15 ).equals( "005" )
                  ;
            } 
        ;    
    }


    private PairFunction< //returns
                    Tuple2<String, Iterable<String>>
                    , String
                    , List<String>
                    > 
        convertIterableStringToRddPairOfListString() //group by record1key,list of record1 strings
    {
        // Turns each grouped Iterable into a List for the Record1 pair RDD that the fares are
        // joined with.
        return (PairFunction<Tuple2<String, Iterable<String>>, String, List<String>> & Serializable) (Tuple2<String, Iterable<String>> t) -> 
        { 
            
            List<String> strList = new ArrayList<>();
            
            t._2.forEach( (String str) -> strList.add( str ) );
            
            return new Tuple2<>(t._1, strList);
        } 
        ;    
    }

    private Function<Tuple2<String, Iterable<String>>, Tuple2<String, List<String>>>
         convertIterableStringToMapOfListString2() 
    {
        return (Function<Tuple2<String, Iterable<String>>, Tuple2<String, List<String>>> & Serializable) (Tuple2<String, Iterable<String>> irs) -> 
            { 
                 // Same copy as the Record1 converter, but returned as a plain tuple so the driver
                 // can collect it into the Record2 map.
                 List<String> r2StrList = new ArrayList<>();
                 irs._2.forEach( (String r2str) -> r2StrList.add( r2str ) );

                 return new Tuple2<>(irs._1, r2StrList);
            }
        ;
    }

    private Function<String, String> getRecord1Key() //four subfields concatenated together
    {
        return (Function<String, String> & Serializable) (String line) -> 
            { 
                 // The fields are taken out of positional order (5-8, 12-20, then 8-12) so that
                 // they match the order of the fare key. The tariff is parsed to an int, which
                 // drops leading zeros.
                 return line.substring( 5, 8).trim()
                       + line.substring( 12, 20).trim()
                       + line.substring( 8, 12).trim()
                       + Integer.valueOf(line.substring( 2, 5).trim() )  //rule tariff number
                       ;
            }
        ;
    }

    private Function<String, Boolean> extractRecord1Data() 
    {
        return (Function<String, Boolean> & Serializable) (String line) -> 
            { 
                 // Requires at least 107 characters, so short lines that begin with "1" are not
                 // treated as Record1.
                 return line.startsWith("1") && line.length() > 106 ;
            }
        ;
    }
   
    public JavaRDD<PublishedFareAndRules> link(
        LocalDate linkAsOfDate
            )
    {
        JavaRDD<PublishedFareAndRules> internationalFandRsparkRdd = null; 
   
        // Because the constructor only allows 'I' or 'D', the else branch is always the 'D' case.
        if (internationalOrDomesticIndicator == 'I')
        {
            internationalFandRsparkRdd = linkInternational( linkAsOfDate );
        } else
        {
            if (internationalOrDomesticIndicator == 'D')
            {
                logger.info("not implemented yet");
            }
        }    
        
        // Returns null for indicator 'D', so callers must check before passing the result on.
        return internationalFandRsparkRdd;
    }

    private JavaRDD<PublishedFareAndRules> linkInternational(LocalDate linkAsOfDate)
    {
        // Passes the RDDs stored by the constructor, so each call relinks from the same inputs.
        return doLink( fareXrefRdd, rulesRdd, faresRdd, linkAsOfDate );
    }

    //pairs every day offset with every linked fare and keeps those passing the advance purchase rules
    public JavaPairRDD<Integer, PublishedFareAndRules>  
    doAPLocationAndPerTravelDateRange(
        JavaRDD<PublishedFareAndRules> linkedRdd
        , List<Integer> listIntegers
    ) {
        // The start time and purchase date are taken once on the driver and captured in the
        // closure, so every task uses the same purchase date.
        LocalDateTime startAP = LocalDateTime.now();

        LocalDate purchaseDate = LocalDate.now();

        // The cartesian product pairs every offset with every linked fare. A fare therefore
        // appears once for each offset it passes, keyed by that offset.
        JavaPairRDD<Integer, PublishedFareAndRules> apData = sparkContext
            .parallelize( listIntegers ).cartesian( linkedRdd )
            .filter( (Function<Tuple2<Integer, PublishedFareAndRules>, Boolean> & Serializable) (Tuple2<Integer, PublishedFareAndRules> tfr) -> 
            { 

                int days = tfr._1;
                // An offset of 14 with purchase date D gives travel date D plus 14 days.
                LocalDate travelDate = purchaseDate.plusDays( days );

                return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules( tfr._2, purchaseDate, travelDate );
            }
            )
        ;

        // Filter is a lazy transformation and no action runs here, so this duration covers only
        // building the pipeline, not evaluating it.
        logger.info( "AP runtime duration: " + Duration.between( startAP, LocalDateTime.now() ).toString());

        return apData;
    }

    public void doAPLocationAndPerTravelDateRange(
                JavaRDD<PublishedFareAndRules> linkedRdd
                , List<Integer> listIntegers
                , String outputCSVDirectory
                )
    {
        // Same filtering as the overload above, but the offsets are discarded and the surviving
        // fares are written out.
        LocalDateTime startAP = LocalDateTime.now();

        LocalDate purchaseDate = LocalDate.now();

        // saveAsTextFile is an action, so here the whole job runs before the log line. Each fare
        // is written using its toString.
        sparkContext
                .parallelize( listIntegers ).cartesian( linkedRdd )
                .filter( (Function<Tuple2<Integer, PublishedFareAndRules>, Boolean> & Serializable) (Tuple2<Integer, PublishedFareAndRules> tfr) -> 
                { 

                    int days = tfr._1;
                    LocalDate travelDate = purchaseDate.plusDays( days );

                    return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules( tfr._2, purchaseDate, travelDate );
                }
                )
                .map( (Function<Tuple2<Integer, PublishedFareAndRules>, PublishedFareAndRules> & Serializable) (Tuple2<Integer, PublishedFareAndRules> input) -> 
                input._2 )
                .saveAsTextFile( outputCSVDirectory )
                ;   
        
        logger.info( "AP runtime duration: " + Duration.between( startAP, LocalDateTime.now() ).toString());
    }


    // Returns 0 when the tariff has no cross-reference entry. For example, with map {21 -> 101},
    // tariff 21 gives 101 and tariff 22 gives 0.
    static int getRuleTariffNumber(int tariffNumber, Map<Integer, Integer> fareToRuleXRef) 
    {
         int ruleTariffNumber = 0;

         if( fareToRuleXRef.containsKey( tariffNumber ) )
         {                  
             ruleTariffNumber = fareToRuleXRef.get( tariffNumber );
         }

         return ruleTariffNumber;
    }

    @Override
    protected void finalize() throws Throwable 
    {
        super.finalize();
    }
}
