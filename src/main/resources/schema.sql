-- The user centre's tables, one for each entity of com.privania.entity.

create table user (
  userId bigint auto_increment primary key,
  userName varchar(64),
  password varchar(64),
  nickName varchar(64),
  email varchar(64),
  mobile varchar(16),
  token varchar(64),
  thirdPartyType tinyint,
  recommenderId bigint,
  createTime date
);

create table userInfo (
  userInfoId bigint auto_increment primary key,
  userId bigint not null,
  monthIncome tinyint,
  realName varchar(36),
  idType tinyint,
  idNO varchar(24),
  mobile varchar(16),
  email varchar(64),
  sex tinyint,
  birthday date,
  degree tinyint,
  school varchar(64),
  isMarried tinyint,
  address varchar(128),
  industryType tinyint,
  companySize tinyint,
  postion varchar(64),
  isIDNoValidation tinyint default 0,
  isMobileValidation tinyint default 0,
  isEmailValidation tinyint default 0,
  spreadLink varchar(255),
  spreadDimissionCode varchar(255),
  source tinyint,
  terminal tinyint,
  iconURL varchar(255),
  questionnaireScore int,
  androidRegisterID varchar(64),
  iphoneRegisterID varchar(64),
  updateTime date,
  createTime date
);

-- accountType 2: the coupon (体验券) account
create table userAccount (
  accountId bigint auto_increment primary key,
  userId bigint not null,
  accountNo varchar(32),
  accountStatus tinyint,
  accountType tinyint,
  accountBalance decimal(18, 2) default 0 not null,
  accountPassword varchar(64),
  createTime date
);

create table accountFlow (
  accountFlowId bigint auto_increment primary key,
  userId bigint not null,
  firstAccountId bigint,
  firstAccountNo varchar(32),
  secondAccountId bigint,
  secondAccountNo varchar(32),
  accountDirection tinyint,
  amount decimal(18, 2),
  currentFirstAccountBalance decimal(18, 2),
  currentSecondAccountBalance decimal(18, 2),
  operateTime date
);

create table integrationAccount (
  integrationAccountId bigint auto_increment primary key,
  userId bigint not null,
  integrationBalance bigint default 0 not null,
  createTime date
);

create table integrationFlow (
  integrationFlowId bigint auto_increment primary key,
  userId bigint not null,
  integrationAccountId bigint not null,
  actionType varchar(16),
  integrationAmount bigint,
  currentBalance bigint,
  operateTime date
);

create table remindSettting (
  remindSetttingId bigint auto_increment primary key,
  userId bigint not null,
  remindType tinyint,
  remindActionType tinyint
);

-- sensitiveWordStatus 1: in force
create table sensitiveWords (
  sensitiveWordsId bigint auto_increment primary key,
  sensitiveWordName varchar(64) not null,
  sensitiveWordStatus tinyint default 1
);

create table securityAnswer (
  securityAnswerId bigint auto_increment primary key,
  userId bigint not null
);

create table userDocument (
  userDocumentId bigint auto_increment primary key,
  userId bigint not null,
  userDocumentType tinyint,
  userDocumentURL varchar(255),
  createTime date
);

insert into sensitiveWords (sensitiveWordName, sensitiveWordStatus) values
  ('administrator', 1), ('system', 1), ('customerservice', 1), ('管理员', 1), ('客服', 1);
