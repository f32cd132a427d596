/*
 * Trains an implicit-feedback ALS recommender from comma-separated listening logs and writes the
 * top five artists for each of two gender groups as CSV. main reads the day's log files and passes
 * them to RunRecommender.model. That method parses them with buildCounts and makes gender numeric
 * with indexStringColumns. It then fits ALS with gender as user, artist as item and age as rating,
 * saves the model and calls makeRecommendations for gender index 0 and 1.
 */
package evdevo.MelonEx

import org.apache.spark.sql.{DataFrame, SparkSession}

import org.apache.spark.sql.functions._
import scala.util.Random
import org.apache.spark.sql.Dataset
import org.apache.spark.ml.recommendation.ALS
import org.apache.spark.ml.recommendation.ALSModel
import org.apache.spark.ml.feature.StringIndexer
import org.apache.hadoop.fs.{FileSystem, Path}
import java.text.SimpleDateFormat
import java.util.Date

object melonASL {
  def main(args: Array[String]) {
    val time = new Date()
    val df = new SimpleDateFormat("yyyy-MM-dd")
    val spark = SparkSession.builder().getOrCreate()
    // With a checkpoint directory set, ALS can checkpoint its intermediate factors during its
    // iterations instead of carrying an ever longer lineage.
    spark.sparkContext.setCheckpointDir("hdfs:///tmp/")

    //input data load
    val base = "/input/"
    // The date pattern makes the glob match only log files stamped with the run day.
    val logData = spark.read.textFile(base + "logData/logData."+df.format(time)+".*")
    val artistData = spark.read.textFile(base + "artist/artist_Data.csv")
    val userData = spark.read.textFile(base + "userGenre/userGenre.*")
    
    val runRecommender = new RunRecommender(spark)
    runRecommender.model(logData, artistData, userData)
  }
}

class RunRecommender(private val spark: SparkSession) {
  
  val model_path = "/model/ASL.model"
  
  import spark.implicits._
    
  def buildCounts(logData: Dataset[String]) : DataFrame = {
    val logData_df = logData.map { line =>
      // A line needs at least three fields or this pattern throws a MatchError; extra fields are
      // ignored, and age and artist must parse as Int, so "M,25,1024,x" becomes ("M",25,1024).
      val Array(userGender,userAge,artist,_*) = line.split(',')
      (userGender,userAge.toInt,artist.toInt)
    }.toDF("gender","age","artist")
    
    logData_df
  }
  
  def indexStringColumns(df:DataFrame,cols:Array[String]):DataFrame = {
    
    var newdf = df
    var num = 0
    cols.foreach(c => {
      val indexer = new StringIndexer().setInputCol(c).setOutputCol(c+"indexer").setStringOrderType("alphabetDesc")
      // StringIndexer numbers labels in descending alphabetical order, so index 0 goes to "M" and
      // 1 to "F", whichever is more frequent.
      val model = indexer.fit(newdf)
      // Dropping the source column and renaming the index back keeps the name, so ALS still reads
      // "gender", which now holds a Double index.
      newdf = model.transform(newdf).drop(c)
      newdf = newdf.withColumnRenamed(c+"indexer", c)
    })
    newdf
  }
  def makeRecommendations(model: ALSModel, age: Int, gender: Int, howMany: Int): DataFrame = {
    // Every artist id the model learned is paired with the single gender index, so all artists are
    // scored for that user and the howMany highest predictions are kept.
    val toRecommend = model.itemFactors.
      select($"id".as("artist")).
      withColumn("gender", lit(gender))
    model.transform(toRecommend).
      select("artist","prediction").
      orderBy(col("prediction").desc).
      limit(howMany)
  }
  
  def model(
      logData: Dataset[String], 
      artistData: Dataset[String],
      userData: Dataset[String]) = {
    
    val indexData = buildCounts(logData)
    indexData.show(5)
    val traindata = indexStringColumns(indexData,Array("gender"))
    traindata.show(5)
    var num=1
      // load a stored estimator, otherwise configure a new one
      val als = try {
        ALS.load(model_path)
      } catch {
        // Any failure while loading, including a missing path, falls back to a newly configured
        // estimator.
        case _ : Throwable => {
          println(" Not Exist File")
          new ALS().
          setSeed(Random.nextLong).
          setImplicitPrefs(true).
          setRank(10).
          setRegParam(0.01).
          setAlpha(1.0).
          setMaxIter(20).
          setUserCol("gender").
          setItemCol("artist").
          setRatingCol("age").
          setPredictionCol("prediction")
        }
      } 
      val model = als.fit(traindata)
      val fs = FileSystem.get(spark.sparkContext.hadoopConfiguration)
      val existCheck = fs.exists(new Path(model_path))
      println("========================"+existCheck+"=======================================")
      // A plain save fails when the path already exists, so an existing model is replaced through
      // overwrite.
      if (existCheck) {
        model.write.overwrite().save(model_path)
      } else {
        model.save(model_path)
      } 
      println("============model_save================")
    val userID = "asd"
    var gender = 0
    var age= 20
    var topRecommendations = makeRecommendations(model, age, gender, 5)
    
    topRecommendations.show()
    // Index 0 results go under M and index 1 under F, following the alphabetDesc mapping;
    // overwrite replaces the previous run's files.
    topRecommendations.write.mode("overwrite").format("csv").save("/output/M/")
    
    gender= 1
    age =20
    
    topRecommendations = makeRecommendations(model, age, gender, 5)
    topRecommendations.show()
    topRecommendations.write.mode("overwrite").format("csv").save("/output/F/")
    
  }
  
  def buildArtistByID(artistData: Dataset[String]): DataFrame = {
    artistData.map { line =>
      // Each line must split into exactly four fields and id must parse as Int, otherwise the row
      // fails.
      val Array(id,singer, title, genre)=line.split(',')
      (id.toInt, singer, title, genre)
    }.toDF("id", "singer","title", "genre")
  }
}
